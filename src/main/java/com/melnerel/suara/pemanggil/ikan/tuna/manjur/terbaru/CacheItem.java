package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

/**
 * The cache entry of one track: where its file goes, whether that file is on storage, what is
 * happening to the track and the stored play position.
 */
public class CacheItem {

    public enum CacheStatus {
        // Not tracked, or nothing has happened to the track yet
        NONE,
        // Nothing running; a cached file, if any, can be played
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        // Playback states, kept in step with the audio service by the activity
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Starts empty, not null, until a path is assigned.
     */
    public String filePath = "";
    /**
     * Whether the file at filePath exists on storage; false on a new item.
     */
    public boolean isCached;
    /**
     * A new item is NONE until a status is set.
     */
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    // A new item each time, so a caller that changes it cannot change anyone else's
    static CacheItem empty() {
        return new CacheItem();
    }
}
