package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers the copy
 * with the media store and makes it the default sound of its type. An IntentService, because a
 * remote track is downloaded and that must not run on the main thread.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.SetRingtoneService.AUDIO_FOLDER");
        // Without a type extra, the track becomes the phone ringtone.
        final int ringtoneType = intent.getIntExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The track is opened first, so one that cannot be read leaves no file and no row behind.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            final Uri uri = saveTrack(in, item, ringtoneType);
            // Needs the write-settings permission. The default is changed only after the media
            // store holds the copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);

            // Sent only when both the copy and the default change succeeded. Any failure sends the
            // error broadcast instead.
            Intent setIntent = new Intent();
            setIntent.setAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.SetRingtoneService.RINGTONE_SET");
            setIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(setIntent);
        } catch (final IOException | SecurityException e) {
            // SecurityException: the write-settings grant was withdrawn after the activity's check.
            e.printStackTrace();
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.SetRingtoneService.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.SetRingtoneService.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, item.title, getRingtoneTypeName(ringtoneType)));
            sendBroadcast(errorIntent);
        }
    }

    /**
     * Writes the track into the public folder of its type and returns its media store uri. From
     * Android 10 on the media store owns that folder and refuses a file path, so the row is made
     * first, with the folder as its relative path, and the track is written through it; before,
     * the file is copied and then registered by its path.
     */
    private Uri saveTrack(final InputStream in, final AudioItem item, final int ringtoneType)
            throws IOException {
        final String directory = getPublicDirectory(ringtoneType);
        // The file keeps the track's own name, e.g. "calls/tuna.mp3" gives "tuna.mp3".
        final String name = Uri.parse(item.uri).getLastPathSegment();
        // Text after the last dot, lower-cased: "Tuna.MP3" gives "mp3". A name without a dot gives
        // the whole name, as lastIndexOf returns -1.
        final String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // For the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // A relative path inside shared storage with a trailing slash, e.g. "Ringtones/".
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Not added to the media store: " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(in, out);
            } catch (final IOException e) {
                // A row without its track would show up as a broken sound.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
        } else {
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored because mkdirs also returns false when the folder already
            // exists. A missing folder surfaces as the FileOutputStream's IOException.
            dir.mkdirs();
            final File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            } catch (final IOException e) {
                // A partly written file is deleted, so a failed copy leaves nothing in the public
                // folder.
                file.delete();
                throw e;
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // getContentUriForPath picks the media store table, internal or external, from the
            // file's path.
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("Not added to the media store: " + file);
            }
        }
        return uri;
    }

    /**
     * Neither stream is closed here; the callers' try-with-resources own them.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            // Only count bytes are written, because the last read usually fills the buffer only in
            // part.
            out.write(buffer, 0, count);
        }
    }

    private static String getPublicDirectory(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // Covers TYPE_RINGTONE and any value not matched above.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    // The same labels as the activity's toasts
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }
}
