package com.callera.nissasabyanfull;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return from onBind. It holds the service only weakly, so a client
 * that keeps the binder does not keep a destroyed service alive; serviceRef.get() may return null.
 */
public class AudioBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioBinder(T service) {
        // Only a weak reference is kept, so get() returns null once the service has been
        // collected.
        serviceRef = new WeakReference<T>(service);
    }
}
