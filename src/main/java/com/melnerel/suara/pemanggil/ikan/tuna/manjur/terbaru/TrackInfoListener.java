package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

/**
 * Receives the answer of a tag-reading task on the main thread; the info is null when the tags
 * could not be read.
 */
interface TrackInfoListener {
    /**
     * Implementations must accept a null info.
     */
    void onTrackInfo(TrackInfo info);
}
