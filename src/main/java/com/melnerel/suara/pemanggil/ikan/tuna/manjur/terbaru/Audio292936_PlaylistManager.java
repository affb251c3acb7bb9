/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Each step records its progress as an ErrorStatus, both in
 * the status field and under the "STATUS" key in private shared preferences, so other components
 * can poll it through isLoading, isSaving and isExpanding without binding to the service. A
 * successful load or expansion is kept in the static currentPlaylist, and expand and save read
 * their input from there, so a load must come first. A cancel intent is acted on in
 * onStartCommand, which flags the file or builder of the request in flight so that request can see
 * it.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling (asynchronous) tasks in a service on a separate handler thread.
 */
public class Audio292936_PlaylistManager extends IntentService {

    /**
     * Serves both as the shared-preferences file name and as the prefix of every action and
     * broadcast string, so changing it changes the actions other components must match and leaves
     * any stored status behind under the old name.
     */
    private static final String PREFS_NAME = "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager";

    /**
     * Extra keys use this separate prefix, so senders and receivers must use the constants rather
     * than building the keys from PREFS_NAME.
     */
    private static final String EXTRA_PREFIX = "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager";

    public static final String BROADCAST_ERROR_ACTION = PREFS_NAME + ".broadcast.ERROR";
    /**
     * Sent with EXTRA_FILENAME after a successful load; the playlist itself is not in the intent
     * and is read through getCurrentPlaylist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED_ACTION = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS, which holds the status loadPlaylist left behind (for example STALE,
     * NOT_FOUND or ERROR_LOADING), together with EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = PREFS_NAME +
            ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED_ACTION = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";

    /**
     * Holds an ErrorStatus name, not an ordinal.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    /**
     * Each of the four resource-id extras names a string array; a missing extra is read as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * Zero or a negative value turns the age check off; onHandleIntent uses one day when the extra
     * is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * Takes effect only when the filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            ".extra.SAVE_AFTER_EXPANDING";

    /**
     * This action does its work in onStartCommand; the queued copy reaches onHandleIntent and does
     * nothing there.
     */
    public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
    public static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    public static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
    public static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";

    /**
     * Static, so it is shared by every instance of this service and by callers in the same
     * process, and it outlives the service once it stops; it is set only after a successful load
     * or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile ErrorStatus status = ErrorStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The file being loaded or saved right now, kept so that cancel and onDestroy can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The builder of the current expansion, kept so that cancel and onDestroy can stop it.
     */
    private volatile Playlist.Builder playlistBuilder;

    /**
     * Returns null until a load or expansion has succeeded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loads without error or cancellation and is young
     * enough; every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // request and not after a slow read.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // A cancelled load that hit no error sets no status here; it stays LOADING and the
                // caller's cancel check reports it.
                if (!playlistFile.isCancelled()
                        && playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.ERROR) {
                    final long timePassed = now - playlistFile.timestamp;

                    // With maxAge 86,400,000 and a file written two hours earlier, timePassed is
                    // 7,200,000, so the file is FRESH; a timestamp in the future gives a negative
                    // timePassed and counts as STALE.
                    if (maxAgeMilliSecs <= 0
                            || (timePassed >= 0 && timePassed <= maxAgeMilliSecs)) {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(ErrorStatus.FRESH);
                    } else {
                        // File was too old
                        setStatus(ErrorStatus.STALE);
                    }
                } else if (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.ERROR) {
                    setStatus(ErrorStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfx) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND apart from other read errors.
                setStatus(ErrorStatus.NOT_FOUND);
            } catch (final IOException iox) {
                iox.printStackTrace();
                setStatus(ErrorStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist thePlaylist, final String filename) {
        boolean successful = false;

        if (thePlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(ErrorStatus.SAVING);
            // Replaces playlistFile so that a cancel or onDestroy during the write sees this save
            // and not an earlier load.
            playlistFile = new Playlist.PlaylistFile(thePlaylist);
            try {
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;

                    DataOutputStream dos = null;
                    try {
                        // MODE_PRIVATE writes into the app's internal storage and replaces any
                        // existing file of that name.
                        dos = new DataOutputStream(
                                new BufferedOutputStream(
                                        openFileOutput(filename, Context.MODE_PRIVATE)));

                        playlistFile.write(dos);
                        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVED;
                    } catch (final IOException iox) {
                        // The state is marked ERROR before the exception is passed on; the outer
                        // catch then leaves successful false.
                        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.ERROR;
                        throw iox;
                    } finally {
                        // The stream is flushed before it is closed so buffered bytes reach the
                        // file, and closed even when the flush fails; an exception while flushing
                        // or closing ends up in the outer catch and the save counts as failed.
                        if (dos != null) {
                            try {
                                dos.flush();
                            } catch (final IOException iox) {
                                throw iox;
                            } finally {
                                dos.close();
                            }
                        }
                    }
                    // Reached only when the write, the flush and the close have all completed.
                    successful = true;
                }
            } catch (final IOException iox) {
                iox.printStackTrace();
            }
        }

        if (successful) {
            setStatus(ErrorStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers learn which file was written from EXTRA_FILENAME alone; the playlist is
            // not attached.
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } else {
            setStatus(ErrorStatus.ERROR_SAVING);
            // The error broadcast reads status, so ERROR_SAVING has to be set just before it.
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the status in the shared preferences of this context.
     *
     * @param theStatus The status to store
     */
    private void setStatus(final ErrorStatus theStatus) {
        // The field is set before it is persisted because broadcastError and the not-loaded
        // broadcast read the field, not the preferences.
        status = theStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", theStatus.name());
                // commit writes synchronously on the worker thread, so a status check made after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when they are non-null; the status extra
     * is always present.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Checks whether the last activity of the playlist manager was expanding a playlist.
     * @return <code>true</code> if the manager is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, so it reports the last status written even after the service
        // has stopped.
        return (getStatus(context) == ErrorStatus.EXPANDING);
    }
    
    /**
     * Checks whether the playlist manager is currently loading or expanding a playlist.
     * @return <code>true</code> if the manager is loading or expanding a playlist
     */
    static boolean isLoading(ContextWrapper context) {
        ErrorStatus status = getStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == ErrorStatus.LOADING || status == ErrorStatus.EXPANDING);
    }
    
    /**
     * Checks whether the playlist manager is currently saving or expanding a playlist.
     * @return <code>true</code> if the manager is saving or expanding a playlist
     */
    static boolean isSaving(ContextWrapper context) {
        ErrorStatus status = getStatus(context);

        return (status == ErrorStatus.SAVING || status == ErrorStatus.EXPANDING);
    }

    private static ErrorStatus getStatus(final ContextWrapper context) {
        ErrorStatus result = ErrorStatus.UNKNOWN;
        final String key = "STATUS";
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(key)) {
            // Used only when the key exists; otherwise the result stays UNKNOWN.
            result = ErrorStatus.valueOf(preferences.getString(key, ErrorStatus.UNKNOWN.name()));
        }

        return result;
    }

    public Audio292936_PlaylistManager() {
        // The name given to the worker thread.
        super("Audio292936_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the file is left alone; otherwise a load or save still in
        // progress is marked CANCELLED.
        if (status != ErrorStatus.SAVING &&
                (playlistFile != null
                        && (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING
                        || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING))) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        // Only a builder in the RUNNING or STARTED state is cancelled; one that has finished is
        // left as it is.
        if (playlistBuilder != null &&
                (playlistBuilder.state == Playlist.Builder.PlaylistBuilderState.RUNNING
                        || playlistBuilder.state == Playlist.Builder.PlaylistBuilderState.STARTED)) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoading reports true for the
                // whole request.
                setStatus(ErrorStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is rejected with ERROR_LOADING and an error broadcast
                // carrying no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(ErrorStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel that arrives during the read wins over whatever the load returned,
                    // so no success broadcast follows it.
                    if (!cancelled
                            && (playlistFile == null || !playlistFile.isCancelled())
                            && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent bcast = new Intent();
                                bcast.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist get the new one.
                                setCurrentPlaylist(playlist);
                                bcast.putExtra(EXTRA_FILENAME, filename);
                                this.sendBroadcast(bcast);
                            }
                        } else {
                            // status should have been set by loadPlaylist()
                            final Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra(EXTRA_STATUS, status.name());
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(bcast);
                        }
                    } else {
                        // Reported as an error broadcast whose status is CANCELLED_LOADING.
                        setStatus(ErrorStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current one plus tracks listed in four
                // string-array resources.
                setStatus(ErrorStatus.EXPANDING);
                Playlist playlist = null;
                boolean save = false;
                final Playlist source = getCurrentPlaylist();
                // Without a current playlist there is nothing to expand, and the request ends with
                // ERROR_EXPANDING.
                if (source != null) {
                    final String playlistId = source.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any resource is read, so a cancel that has already arrived
                    // skips the build.
                    if (cancelled) {
                        setStatus(ErrorStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the build so that a cancel arriving
                            // meanwhile can stop it.
                            playlistBuilder = new Playlist.Builder(source.id, source.name);
                            if (playlistBuilder != null) {
                                final String[] files =
                                        resources.getStringArray(filesResourceId);
                                final String[] titles =
                                        resources.getStringArray(titlesResourceId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResourceId);

                                // The source, description, author and image are copied from the
                                // current playlist; only the tracks are new.
                                playlistBuilder.source = source.source;
                                playlistBuilder.description = source.description;
                                playlistBuilder.author = source.author;
                                playlistBuilder.image = source.image;

                                // The four arrays are passed in parallel, in the order files,
                                // titles, descriptions, track types.
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder is reported as cancelled even if it still returned a
                    // playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(ErrorStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(ErrorStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, which carries
                            // only the playlist id.
                            setCurrentPlaylist(playlist);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.sendBroadcast(bcast);
                        }
                        // Saving follows the broadcast and moves the status on from EXPANDED to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(ErrorStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ErrorStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even when savePlaylist then rejects its arguments and reports
                // ERROR_SAVING.
                setStatus(ErrorStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, not in queue order, so it can flag a
        // request that is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            // Stopping the service also triggers onDestroy, which cancels any file or builder
            // still flagged as in progress.
            this.stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent,flags,startId);
    }
}
