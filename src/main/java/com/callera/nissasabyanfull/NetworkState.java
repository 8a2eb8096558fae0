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

    // True when queued downloads may start: connected over Wi-Fi.
    public static boolean isDownloadAllowed() {
        NetworkInfo info = getActiveNetworkInfo();
        // A connected mobile network still does not allow downloads.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        // getActiveNetworkInfo() returns null when no network is active; both callers treat that
        // as offline.
        return ((ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    // The application of this process (ActivityThread.currentApplication()).
    static Context getAppContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Failures of the reflective call become unchecked, so the network checks declare no
            // exceptions.
            throw new IllegalStateException(e);
        }
    }
}
