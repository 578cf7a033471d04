package com.velroro.mna;

import android.os.Binder;

/** Hands a bound client the service that it was made with. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    /**
     * Clients get the service object itself, so this works only within the same process.
     */
    public ServiceBinder(T service) { this.service = service; }

    public T getService() { return service; }
}
