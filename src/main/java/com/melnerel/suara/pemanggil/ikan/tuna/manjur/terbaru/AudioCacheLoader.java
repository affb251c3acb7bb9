package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a cache index that AudioCacheSaver wrote back into an AudioCacheMap on its worker thread,
 * then broadcasts LOADED with the file name and the map, or ERROR with the file name when the
 * file is missing or cannot be read.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru";

    static final String BROADCAST_LOADED_ACTION = PREFIX + ".AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_ERROR_ACTION = PREFIX + ".AudioCacheLoader.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE = PREFIX + ".extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = PREFIX + ".extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        // A null or empty name reads nothing and goes straight to ERROR.
        if (fileName != null && fileName.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    openFileInput(fileName)))) {
                cache = AudioCacheMap.read(in);
            } catch (final IOException | IllegalArgumentException x) {
                // A missing file is the usual case on a first start; both end in ERROR
                cache = null;
            }
        }
        final Intent bcast = new Intent(cache != null ? BROADCAST_LOADED_ACTION : BROADCAST_ERROR_ACTION);
        // Receivers see the broadcast only if their filter takes the DEFAULT category.
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is always sent, so a receiver can tell which request the answer belongs to,
        // even when it is ERROR.
        bcast.putExtra(EXTRA_FILENAME, fileName);
        if (cache != null) {
            bcast.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(bcast);
    }
}
