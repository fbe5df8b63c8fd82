package com.mivorio.dev455392.app972920;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
