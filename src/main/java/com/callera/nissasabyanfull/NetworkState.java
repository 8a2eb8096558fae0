package com.callera.nissasabyanfull;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state as the cache sees it. The callers pass no Context, so the application's
 * context is taken from the running process.
 */
public final class NetworkState {
    private NetworkState() {}

    // True when a network connection is up.
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // True when queued downloads may start: connected over Wi-Fi or Ethernet.
    public static boolean isDownloadAllowed() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = getAppContext();
        ConnectivityManager manager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    // The application of this process (ActivityThread.currentApplication()), or null.
    static Context getAppContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
