package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the listener on the main thread whether the
 * file was removed.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteListener {
        void onDeleteResult(boolean result);
    }

    private final FileDeleteListener listener;

    FileDeleteTask(final FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. Gives false when nothing was deleted, including when the
        // file did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // With no listener, the result is dropped.
        if (listener != null) {
            listener.onDeleteResult(result);
        }
    }
}
