package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL and answers on the main thread.
 */
final class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    RemoteMetadataTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        // Only urls[0] is read. A call with no URL throws inside the try and ends as a null
        // answer.
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that takes http URLs on every API level
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // Unreachable or untagged file: the listener still opens the dialog with title and
            // description
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both the success and failure paths, so the retriever is freed before the
            // answer is sent.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        // info is null after a failure.
        listener.onTrackInfo(info);
    }
}
