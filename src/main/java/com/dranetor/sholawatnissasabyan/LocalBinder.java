package com.dranetor.sholawatnissasabyan;

import android.os.Binder;

/**
 * Binder returned to clients bound in the same process, through which they
 * reach the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    public final T getService() {
        return service;
    }
}
