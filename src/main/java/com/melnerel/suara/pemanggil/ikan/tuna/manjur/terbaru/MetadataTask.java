package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the three track-info tasks, so the activity can keep whichever one runs in one field
 * and cancel it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    // Reads the tags the dialog shows from a retriever whose data source is set
    static TrackInfo readTrackInfo(final MediaMetadataRetriever retriever) {
        // Each value is null when the source has no such tag.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    // The retriever holds native resources until it is released
    static void release(final MediaMetadataRetriever retriever) {
        // The exception is only logged, so callers can release in a finally without a catch of
        // their own.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
