package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

/**
 * Told each time the status of a tracked uri changes.
 */
public interface CacheStatusListener {
    /**
     * Called with the uri whose status changed and its new status.
     */
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
