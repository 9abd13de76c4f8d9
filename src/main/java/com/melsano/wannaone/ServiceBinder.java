/*
 * Wraps a service in a WeakReference for the clients that bind to it.
 */
package com.melsano.wannaone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Package-private; get() returns null once the service has been collected.
     */
    final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
