/*
 * A service returns this from onBind, so a client in the same process can cast it and call
 * getService, as MainActivity does.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import android.os.Binder;

/**
 * Hands a client bound in this process the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
