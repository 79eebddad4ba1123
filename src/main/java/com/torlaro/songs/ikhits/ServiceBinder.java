package com.torlaro.songs.ikhits;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service; bound clients get the service through serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    // Weak, so a client that keeps the binder does not keep a destroyed service alive
    public final WeakReference<T> serviceReference;

    /**
     * serviceReference.get() returns null once the service has been collected, so clients must
     * check it.
     */
    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
