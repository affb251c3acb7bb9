package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.os.Environment;

/**
 * The cache's settings and the storage it needs.
 */
final class CacheSettings {

    /**
     * The app is built with automatic downloads off: a track is only downloaded when the user
     * asks for it from its menu.
     */
    private static final boolean AUTO_DOWNLOAD = false;

    /**
     * Static helpers only; never instantiated.
     */
    private CacheSettings() {
    }

    // Cached files go to external storage, so it has to be mounted for writing
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Always false, since AUTO_DOWNLOAD is a constant.
     */
    static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }
}
