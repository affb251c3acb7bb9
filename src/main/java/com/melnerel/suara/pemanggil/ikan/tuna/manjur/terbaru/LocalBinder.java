package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for in-process clients: it hands out the service it was made by. The reference is weak
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Empty once the service is collected, so get() can return null.
     */
    final WeakReference<T> serviceRef;

    public LocalBinder(final T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
