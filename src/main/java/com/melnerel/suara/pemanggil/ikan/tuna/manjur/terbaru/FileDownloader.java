package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads one url to one file per request, on its worker thread, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. A CANCEL start with the url stops that download while it
 * runs; the partial file is removed.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru";

    static final String ACTION_CANCEL = PREFIX + ".FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING_ACTION = PREFIX + ".FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED_ACTION = PREFIX + ".FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED_ACTION = PREFIX + ".FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR_ACTION = PREFIX + ".FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = PREFIX + ".extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + ".extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = PREFIX + ".extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = PREFIX + ".extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = PREFIX + ".extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + ".extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * The url a CANCEL asked to stop. Volatile because onStartCommand sets it on the main thread
     * while the worker thread checks it between reads.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel must not wait behind the download it stops, so it is taken here
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Only the latest cancel is kept; a second cancel replaces the first uri.
            cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
        }
        // Cancels are still queued like any start; onHandleIntent returns at once when it reaches
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand()
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        // A cancel that came before this download started was meant for an earlier one
        cancelledUri = null;
        final File file = new File(toPath);
        // Without OVERWRITE, an existing file is left untouched and reported as an error before
        // any network access.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            broadcastError(fromUri, toPath, "File already exists: " + toPath);
            return;
        }
        // Sent before connecting, so a connection failure follows DOWNLOADING with ERROR.
        broadcast(BROADCAST_DOWNLOADING_ACTION, fromUri, toPath);
        HttpURLConnection connection = null;
        // writing becomes true once the response stream is open, so a later failure removes the
        // partial file. cancelled records a stop caused by a cancel.
        boolean writing = false;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A stalled connect fails after 15 s and a stalled read after 30 s, each as an
            // IOException.
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            // An absent or empty extra sends no Accept header.
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any final status other than 200, 206 included, is reported as an error and nothing
            // is written.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, toPath, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The body is refused before any of it is written, so no file is left behind
            final String mimeType = mimeTypeOf(connection.getContentType());
            final List<String> badMimeTypes =
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (badMimeTypes != null) {
                for (String badMimeType : badMimeTypes) {
                    // The parameters are stripped and case is ignored, so "Audio/MPEG; charset=x"
                    // matches "audio/mpeg".
                    if (badMimeType.equalsIgnoreCase(mimeType)) {
                        broadcastError(fromUri, toPath, "Unacceptable content type: " + mimeType);
                        return;
                    }
                }
            }
            try (InputStream in = connection.getInputStream()) {
                writing = true;
                try (OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read and before the write, so a cancel takes effect
                        // once the next read returns. The chunk just read is dropped.
                        if (fromUri.equals(cancelledUri)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                }
            }
        } catch (final IOException iox) {
            // The file is removed only once this download has begun writing it
            if (writing) {
                file.delete();
            }
            broadcastError(fromUri, toPath, iox.toString());
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after a full read or a cancel. A cancelled file is deleted before CANCELLED
        // is sent.
        if (cancelled) {
            file.delete();
            broadcast(BROADCAST_CANCELLED_ACTION, fromUri, toPath);
        } else {
            final Intent bcast = newBroadcast(BROADCAST_DOWNLOADED_ACTION, fromUri, toPath);
            // Passed back so the caller's choice survives until the file is ready
            bcast.putExtra(EXTRA_AUTOPLAY, autoplay);
            sendBroadcast(bcast);
        }
    }

    // "audio/mpeg" of "audio/mpeg; charset=..."; "" when the server gave no type
    private static String mimeTypeOf(final String contentType) {
        if (contentType == null) {
            return "";
        }
        final int end = contentType.indexOf(';');
        return (end >= 0 ? contentType.substring(0, end) : contentType).trim();
    }

    private Intent newBroadcast(final String action, final String fromUri, final String toPath) {
        final Intent bcast = new Intent(action);
        // A receiver's filter must accept the DEFAULT category to get these broadcasts.
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FROM_URI, fromUri);
        bcast.putExtra(EXTRA_TO_PATH, toPath);
        return bcast;
    }

    private void broadcast(final String action, final String fromUri, final String toPath) {
        sendBroadcast(newBroadcast(action, fromUri, toPath));
    }

    private void broadcastError(final String fromUri, final String toPath, final String message) {
        final Intent bcast = newBroadcast(BROADCAST_ERROR_ACTION, fromUri, toPath);
        // Free text: an HTTP status, a content type or an exception's text.
        bcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(bcast);
    }
}
