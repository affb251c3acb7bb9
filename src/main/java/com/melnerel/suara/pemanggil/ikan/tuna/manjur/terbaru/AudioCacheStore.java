package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

/**
 * The cache index of downloaded tracks, keyed by each track's uri. A setter called for a uri that
 * is not tracked yet starts tracking it; a getter for an untracked uri gives a neutral value.
 */
public interface AudioCacheStore {
    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(CacheStatusListener statusListener);

    // The stored play position of the track
    void setProgress(String uri, int progress);

    /**
     * Sets both in one call; the listener hears only a change of status.
     */
    void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setFilePath(String uri, String filePath);

    // Marks whether the cached file of the track is on storage
    void setExists(String uri, boolean exists);

    /**
     * True once any setter has run for the uri.
     */
    boolean isTracked(String uri);

    boolean isCached(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    /**
     * The last part of the track's path, or "" when it has none.
     */
    String getFileName(String uri);

    // A path in the cache directory that no file or other track uses yet
    String generateFilePath(String uri);
}
