/*
 * Counterpart of AudioCacheLoader: it takes an AudioCacheMap parcelled into the intent and streams
 * it through AudioCacheMap.write into the named file, which the loader later reads back with
 * AudioCacheMap.read. The IntentService handles intents one at a time on its worker thread, so two
 * saves never write at once.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache index it is given to a private file of the app on its worker thread, then
 * broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru";

    static final String BROADCAST_SAVED_ACTION = PREFIX + ".AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR_ACTION = PREFIX + ".AudioCacheSaver.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE = PREFIX + ".extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = PREFIX + ".extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        boolean saved = false;
        // A missing map or a missing or empty file name skips the write, so saved stays false and
        // ERROR goes out.
        if (cache != null && fileName != null && fileName.length() > 0) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                cache.write(out);
                saved = true;
            } catch (final IOException iox) {
                iox.printStackTrace();
            }
        }
        final Intent bcast = new Intent(saved ? BROADCAST_SAVED_ACTION : BROADCAST_ERROR_ACTION);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Both actions carry the file name, so a receiver can tell which save has ended.
        bcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(bcast);
    }
}
