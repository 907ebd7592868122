/*
 * Lets clients in the same process reach a bound service.
 */
package com.peldador.kicauburungkutilangribut;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to its clients; they reach the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * Held weakly, so the binder does not keep the service alive; get() returns null once the
	 * service is collected.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service) {
		this.serviceRef = new WeakReference<>(service);
	}
}
