package com.melsano.wannaone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients; serviceRef.get() is the service itself.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
