package com.oblaza.surate.doha;

import android.os.Binder;

/**
 * The binder that a bound service returns, so that a client in this process reaches the service.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Works only within one process, because the service object itself is handed over.
     */
    public T getService() {
        return service;
    }
}
