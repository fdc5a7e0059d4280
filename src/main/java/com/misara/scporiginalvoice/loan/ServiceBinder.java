package com.misara.scporiginalvoice.loan;

import android.os.Binder;

/**
 * Hands a bound client the service that returned it from onBind.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
