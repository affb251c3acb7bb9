/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService whose broadcasts keep those
 * controls in step. The playlist is either built at once from four parallel resource arrays or,
 * when expandable, loaded from a saved json file through Audio292936_PlaylistManager, whose
 * broadcasts can start an expansion and later a save. The fields playlist and audioService are
 * shared by nearly every method, and they are reconciled on connect and on each load so both sides
 * work on one matching list. onStart binds the service and registers the receivers and onStop
 * undoes both, so service broadcasts reach the screen only between those calls. Context menu
 * actions set a track as ringtone, notification or alarm after write-settings and storage
 * permission steps, share a text, manage cached copies, or open a track info dialog filled by
 * background metadata tasks.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for every control button and also the track-click and
 * context-menu listener of the list; refreshPlaylistView passes this same instance to the
 * PlaylistAdapter constructor in those roles.
 */
public class Audio292936 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * These three codes name the kind of sound to set and are also passed as the permission
     * request code, so onRequestPermissionsResult can map the code straight back to a
     * RingtoneManager type without extra state.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Used only as the startActivityForResult code for the system write-settings screen, kept
     * apart from the three permission codes so onActivityResult cannot confuse the two flows.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText", and when playback stops it is compared with the no_track string to decide
     * whether the title is blanked.
     */
    private String statusText;

    // Context menu and dialogs
    int defaultShareTextId = -1;
    /**
     * A ringtone request waiting on a permission dialog or the write-settings screen; -1 in both
     * fields means nothing is pending. The request methods set the pair,
     * onRequestPermissionsResult and onActivityResult read it back, and every cancel or completion
     * path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    // Background tasks and services
    private AudioService audioService;
    /**
     * Assigned from the local binder in cacheConnection; while it is null, the download and delete
     * context actions fall back to sending intents to AudioCacheService instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and set back to null in onStop, so every receiver is registered at most once
     * per start and stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set and cleared only by the cache service connection callbacks.
     */
    private boolean cacheBound;

    // Cache sync
    private CacheSyncTask cacheSyncTask;

    // Track info display
    int trackInfoScrollY; // for config changes
    /**
     * Text shown in the track info dialog. showTrackInfo fills these, onSaveInstanceState stores
     * them and onCreate reads them back, so the dialog can be shown again with the same content
     * after the activity is recreated.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while a metadata fetch is pending for this item; when it survives recreation,
     * onCreate treats the stored playlist as stale at once by asking the manager for a maximum
     * file age of zero.
     */
    AudioItem gettingTrackInfo; // item for check-online-for-track-info async task
    /**
     * Cancelled with cancel(true) in onDestroy and when the user cancels the progress dialog;
     * showTrackInfo sets it back to null once a fetch has delivered.
     */
    MetadataTask trackInfoTask; // async task for getting track info -- OnlineMetadataTask or AssetMetadataTask or RemoteMetadataTask
    /**
     * Compared with a track uri by hasNewHtml to choose between an online fetch and an immediate
     * display; saved under the key "LastBad7Html", and volatile makes a write from any thread
     * visible to the UI thread.
     */
    volatile String lastHtml;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset, so both need dialog 2 to have been built first.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; while it is true,
     * onPrepareDialog fills the dialog and onCreate asks for a zero maximum playlist age.
     */
    boolean showingTrackInfo;

    /**
     * Background pass that reconciles the cache service's per-track records with the files on
     * storage and with what the audio service is doing. The activity field must be assigned before
     * execute, since doInBackground reads it straight away; onStop cancels the task, and each loop
     * checks isCancelled so a cancel stops the walk between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio292936 activity;

        /**
         * The result is true as soon as any setExists or setStatus call was made, telling
         * onPostExecute to redraw the list; it is false when nothing changed or when the playlist
         * or cache service is still missing.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Returns true if any UI update is needed

            boolean updateNeeded = false;

            // Before the playlist arrives or the cache service connects there is nothing to
            // compare, so the pass ends without changes.
            if (activity.playlist == null || activity.cacheService == null) {
                return updateNeeded;
            }

            // A read-only mount still counts as available, because the only later use is checking
            // that the cached file exists.
            String extStorageState = Environment.getExternalStorageState();
            boolean storageAvailable = (Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState));

            // Read once per pass, so a change of the setting takes effect on the next run.
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                // When the service plays a different list, the empty item stands in for the
                // current one, and both later checks also require isPlaylistCurrent, so every
                // PLAYING or STREAMING status in this list is reset to STOPPED and none is marked
                // current.
                boolean isPlaylistCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem =
                        (isPlaylistCurrent ?
                                activity.audioService.getCurrentItem() :
                                AudioItem.empty());
                for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    // fromUri is the key for every cache service call below, while matching with
                    // the service's current item compares the shortUri forms ignoring case; a null
                    // uri on either side means the row is not current.
                    String fromUri = item.uri;
                    // Compare by short URI
                    boolean itemIsCurrent = (currentItem != null &&
                            item.uri != null &&
                            currentItem.uri != null) &&
                            (AudioItem.shortUri(item.uri).
                                    equalsIgnoreCase(AudioItem.shortUri(currentItem.uri)));
                    // getItem is dereferenced without a null check, so isTracked must come first;
                    // untracked uris skip straight to the current-item correction.
                    if (activity.cacheService.isTracked(fromUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                        if (cacheItem.isCached) {
                            // Example: a track marked cached whose file was deleted gets
                            // setExists(false) and requests a redraw; while storage is unmounted,
                            // every cached tracked track in the list is cleared the same way on
                            // each pass.
                            if (storageAvailable && activity.storageFileExists(fromUri)) {
                                // Good, everything is here
                            } else {
                                // No external storage; or file has been removed. Uncache it.
                                activity.cacheService.setExists(fromUri, false);
                                updateNeeded = true;
                            }
                        }
                        // The status is read from the same CacheItem object after the existence
                        // check. The auto-download test and the stale-status test form one if and
                        // else-if chain, so a QUEUED track with auto-download on never reaches the
                        // stale-status test, and a QUEUED track that is not cacheable or is a live
                        // stream is left alone.
                        CacheItem.CacheStatus cacheStatus = cacheItem.status;

                        // Automatic update/cache if enabled in settings
                        if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                            // Live streams and non-cacheable items are never downloaded, whatever
                            // their queued status; the call uses the same arguments as context
                            // menu group 12.
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.cacheService.download(item.uri, false, false);
                            }
                        }

                        // Correct a stale playing or streaming status
                        else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                cacheStatus == CacheItem.CacheStatus.STREAMING) {
                            // A PLAYING or STREAMING mark left on a row that the service is no
                            // longer on is reset to STOPPED. Example: the service moves from row 2
                            // to row 3, so row 2's PLAYING becomes STOPPED here and row 3 is
                            // marked below.
                            if (!isPlaylistCurrent || !itemIsCurrent) {
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                updateNeeded = true;
                            }
                        }
                    }

                    // This runs after the stale-status check and for tracked and untracked uris
                    // alike, so for the current row it overwrites whatever status was stored. Only
                    // PLAYING, STREAMING and PAUSED are written; a stopped or preparing service
                    // leaves the stored status alone. Because each of these branches sets
                    // updateNeeded, every pass made while this list's track plays or is paused
                    // triggers a redraw.
                    if (isPlaylistCurrent && itemIsCurrent) {
                        // Correct cached status for current item
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(fromUri,
                                        CacheItem.CacheStatus.STREAMING);
                                updateNeeded = true;
                            } else {
                                activity.cacheService.setStatus(fromUri,
                                        CacheItem.CacheStatus.PLAYING);
                                updateNeeded = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(fromUri,
                                    CacheItem.CacheStatus.PAUSED);
                            updateNeeded = true;
                        }
                    }
                }
            } else {
                // activity.audioService not available; only check the cached files
                for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    String fromUri = item.uri;
                    // Without the audio service no playback status can be judged, so this loop
                    // only clears cached marks whose file is gone or whose storage is unavailable,
                    // exactly as in the branch above.
                    if (activity.cacheService.isTracked(fromUri)) {
                        if (activity.cacheService.getItem(fromUri).isCached) {
                            if (storageAvailable && activity.storageFileExists(fromUri)) {
                                // Good, everything is here
                            } else {
                                // Error: No external storage; or file has been removed. Uncache it.
                                activity.cacheService.setExists(fromUri, false);
                                updateNeeded = true;
                            }
                        }
                    }
                }
            }

            // True only if at least one record was changed in either loop.
            return updateNeeded;
        }

        /**
         * Runs on the UI thread; a cancelled task never touches the views, and a redraw of the
         * whole list is requested only when the pass changed something and the list and its
         * adapter exist.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (isCancelled()) return;
            if (result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The list shown by this screen. It may be replaced by the audio service's own instance when
     * the two match on connect, or by the manager's loaded or expanded playlist, so code should
     * read the field each time instead of keeping an older reference.
     */
    private Playlist playlist;
    private AudioCacheStore pendingLoad;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Setting this to null, as playTrack and onStop do, makes the next setTrackTitle look the view
     * up again and makes updateSeekBar refresh the title from the service's now-playing text.
     */
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Starting colors until applyToolbarColors runs; themeColor paints the active controls and the
     * switched-on shuffle or repeat indicator, and tintColor paints those indicators when switched
     * off.
     */
    private int themeColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Holds the last swatch color other than -1 given to onToolbarSwatchReady.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist is loaded and expanded through the manager; it is saved across
     * recreation and decides whether onStop saves the playlist and whether onRestart refreshes the
     * ad.
     */
    private boolean playlistExpandable;
    /**
     * Set when the system keeps data for a configuration change and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * showProgress records a request to show refresh progress made before the menu item existed;
     * needRefresh keeps the refresh item in the menu; refreshPending, when set, makes the next
     * service connect or list refresh start track 0 and then clears itself.
     */
    private boolean showProgress, needRefresh, refreshPending;

    /**
     * Starts one track of this screen's list through the audio service. The list's current index
     * is set first, the item is read through the adapter's playlist to confirm the index exists
     * there, and then the whole list goes to the service with the index as a start extra. Nothing
     * reaches the service while audioService is null; if the reference exists but the binding was
     * lost, a new bind is requested.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter;
        adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            item = (playlistAdapter.playlist != null ? playlistAdapter.playlist.getItem(trackIndex) : null);
        }
        // Leaves before touching the service when there is no adapter yet or the index is out of
        // range for the adapter's list; the current index set above stays changed.
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // Every place that hands a list to the service also zeroes its error count, and the
            // resume flag is cleared so the chosen track starts from this request.
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    Audio292936.this, audioService.getClass());
            startIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Forces updateSeekBar to take the title from the service instead of keeping the
            // previous track's title.
            trackTitleView = null;

            // When already bound, the controls refresh now; otherwise the bind's
            // onServiceConnected refreshes them once it completes, and serviceBindRequested keeps
            // onStart from binding a second time meanwhile.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the playlist manager service to rebuild the list from the track resource arrays and
     * save it as Audio292936_playlist.json; the outcome comes back to PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR, both of which end the progress display that showRefreshAction
     * starts here.
     */
    private void expandPlaylist() {
        // The same path as the list built directly in onCreate, so both builders describe one
        // playlist.
        String path = "Audio292936/playlist_774133_671848_292936";
        Intent expandIntent =
                new Intent(
                        "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio292936_PlaylistManager.class);
        Playlist.Builder builder =
                new Playlist.Builder(this);
        builder.path = path;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist playlist = builder.build();
        // The builder's list, carrying the stored shuffle and repeat modes, is placed in the
        // manager's current-playlist slot before the intent is sent.
        Audio292936_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.FILES_RES_ID",
                com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.array.Audio292936_track_files);
        expandIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.array.Audio292936_track_titles);
        expandIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.array.Audio292936_track_descriptions);
        expandIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.array.Audio292936_track_types);
        expandIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.FILENAME",
                "Audio292936_playlist.json");
        expandIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        // Shows progress in place of the refresh button, or remembers to do so once the options
        // menu has been created.
        showRefreshAction();
    }

    // Service connections

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Takes the service instance out of the local binder, marks the binding live and refreshes
        // the seek bar, then reconciles lists: a service with no list or an empty one gets this
        // screen's list; a service whose list matches by isSameAs gives its own instance to this
        // screen and to the adapter, so the current track is not reset; a service playing a
        // different list is left as it is.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService =
                    (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            Audio292936.this.updateSeekBar();

            // A connect during a pause restarts the blinking time label that shows the paused
            // state.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Sync the expanded playlist, if any, with the one in audioService
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service list is replaced without checking it against this one, so the
                // next play command starts from this screen's list.
                if (audioServicePlaylist == null ||
                        audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                } else {
                    // Avoid resetting current player if the playlists are the same,
                    // but use the audio service's version of the playlist
                    boolean isSamePlaylist = playlist.isSameAs(audioServicePlaylist);
                    // Example: after a rotation the service still plays row 5 of the same list;
                    // taking its instance keeps row 5 as current here instead of resetting to this
                    // screen's freshly loaded copy.
                    if (isSamePlaylist) {
                        playlist = audioServicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        // Refresh recyclerView metadata
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        PlaylistAdapter playlistAdapter = null;
                        if (adapter != null) {
                            playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // A pending start of track 0 runs only once both the list and the service are
                // present, and is cleared so it happens once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators follow the stored preference values, which also decide the modes given to
            // the service's list elsewhere.
            updateShuffleIndicator(Audio292936.this.getShuffleMode());
            updateRepeatIndicator(Audio292936.this.getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps the old reference, so a later playTrack
        // sees it and asks for a new bind.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Makes sure the cache service holds this screen's cache file. With nothing loaded yet the
        // file is loaded directly; with another file loaded, that file is saved first and this
        // file's name is left in pendingFileName; with this same file loaded, pendingFileName is
        // emptied.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService =
                    (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            String cacheFileName = "Audio292936_cache.dat";
            if (cacheFileName.length() > 0) {
                if (cacheService.loadedFileName != null && cacheService.loadedFileName.length() != 0) {
                    if (!cacheFileName.equals(cacheService.loadedFileName)) {
                        cacheService.pendingFileName = cacheFileName;
                        cacheService.saveCache(cacheService.loadedFileName);
                    } else {
                        cacheService.pendingFileName = "";
                    }
                } else {
                    cacheService.loadCache(cacheFileName);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The held pendingLoad value is dropped with the binding.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; blinkVisible starts
     * false, so the first run hides the label and the second shows it again. This runnable does
     * not post itself again; the controller's handler, runnable, interval and running flag are
     * used by startBlinking and stopBlinking.
     */
    private BlinkController blinkController =
            new BlinkController(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    // Stops blinking the current time and leaves it visible
    private void stopBlinking() {
        // Requires the time label to have been looked up already; otherwise the pending run and
        // the running flag are left as they are.
        if (blinkController != null && currentTimeView != null) {
            blinkController.handler.removeCallbacks(blinkController.runnable);
            blinkController.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time, e.g. while paused
    private void startBlinking() {
        // The running flag stops a second post while one is already scheduled, so pausing twice
        // does not double the blink rate.
        if (blinkController != null) {
            if (!blinkController.running) {
                blinkController.handler.postDelayed(blinkController.runnable, blinkController.interval);
                blinkController.running = true;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * A toolbarColor of -1 means no explicit color: themeColor is then taken from the toolbar
     * theme's text color when that attribute resolves, and otherwise keeps its earlier value.
     * tintColor starts equal to themeColor and is replaced by the theme's secondary color derived
     * from it whenever the theme resolves. Play, pause, previous, next, title and times get
     * themeColor; the shuffle and repeat indicators get tintColor, their switched-off color.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeColors.resolveResourceId(this,
                    com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeColors.getTextColor(
                        ThemeColors.wrapTheme(this, toolbarTheme));
            }
        } else {
            themeColor = toolbarColor;
        }

        // tintColor is derived after themeColor is settled, so an explicit toolbar color also
        // shifts the switched-off indicator color.
        tintColor = themeColor;
        int toolbarTheme = ThemeColors.resolveResourceId(this,
                com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeColors.getSecondaryColor(
                    ThemeColors.wrapTheme(this, toolbarTheme),
                    themeColor);
        }

        // Set colors

        ImageView imageView = (ImageView) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.play);
        // Every lookup is null-checked, so this can run before the control views are inflated or
        // on layouts that leave some of them out.
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    // Applies the toolbar swatch to the music controls background and the control colors
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        // A swatch color of -1 leaves the controls' background as laid out; titleColor is passed
        // on either way, with -1 there meaning that the colors come from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    /**
     * Checks run in this order: external storage mounted for writing, a playlist present, a valid
     * index, a non-live item, and, for the ringtone type only, a phone radio. Each failed check
     * shows a long toast naming the sound type where the message needs it. When all pass, the
     * item, the playlist folder and the type go to SetRingtoneService, whose reply arrives as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Only MEDIA_MOUNTED passes; a read-only mount is rejected along with a missing card.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio292936.this,
                    getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio292936.this,
                            getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Example: a device without telephony can still set a notification or alarm
                    // sound, but a ringtone request for it ends with this toast.
                    Toast.makeText(Audio292936.this,
                            com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item itself travels as an intent extra, and the folder is needed to
                    // locate the track's file.
                    Intent setRingtoneIntent = new Intent(Audio292936.this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }

            } else {
                Toast.makeText(Audio292936.this,
                        com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio292936.this,
                    com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Listens to broadcasts from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions in the filter registered by onStart reach this receiver.
            final String action = intent.getAction();
            if ("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the given playlist to the audio service, keeping its current track and player state
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With no service or no list nothing happens. When the service has no list, the new one is
        // installed as given. Callers assign the field playlist before calling, so the equals
        // check compares the service's list with the new list itself; when they are equal only the
        // player state is copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // A service list that does not match the new one by isSameAs belongs to other
                // content; the method returns without touching the service.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Example: the service sits at index 4 holding its current item,
                    // so index 4 is copied to the new list, whatever the new list holds at 4.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Find where the current item is in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        // The search starts at -1 so that an item found in neither loop leaves the
                        // new list's current index unchanged.
                        trackIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            // Second chance by uri ignoring case, for the case where the service's
                            // current item is not equal to any new item but has the same uri.
                            // Example: the expanded list moved the current track from index 4 to
                            // 6, so one of the two loops finds 6.
                            if (trackIndex == -1) {
                                // Compare by uri
                                String currentItemUri = currentItem.uri;
                                if (newPlaylist.items != null && currentItemUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentItemUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // -1 or an index past the end of the new list leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied into the new list whenever the service
                // already had a list, so the list's stored player state agrees with the service.
                newPlaylist.playerState = audioService.getState();
            }
            // The error count is zeroed each time a list is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    // Listens to broadcasts from Audio292936_PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's current playlist, sync it with the
            // service and redraw; NOT_LOADED starts an expansion; SAVED needs no action; ERROR
            // with ERROR_EXPANDING ends the progress display.
            String action = intent.getAction();
            if ("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced, so it tells whether the service was idle
                // or on the old version of this screen's list; only then is the service switched
                // to the newly loaded list below.
                boolean needAudioServiceRefresh =
                        audioService != null &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist));

                // The modes come from the preferences and overwrite whatever the loaded file
                // carried, so the user's latest choice applies to the loaded list.
                Playlist.RepeatMode repeatMode = Audio292936.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio292936.this.getShuffleMode();
                Playlist loadedPlaylist = Audio292936_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode =
                            repeatMode;
                    playlist.shuffleMode =
                            shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(Audio292936.this.getShuffleMode());
                    updateRepeatIndicator(Audio292936.this.getRepeatMode());

                    // The loaded list is saved straight back, now carrying the preference modes
                    // and any current index taken from the service.
                    Audio292936.this.savePlaylist();

                    if (needAudioServiceRefresh) {
                        // Configure audioService with the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list keeps the time label blinking after the list
                    // is swapped.
                    if (audioService != null && Audio292936.this.isServicePlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // First time running for this playlist -- expand
                expandPlaylist();
            } else if ("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as LOADED but without a save, since the expand request already asked
                // the manager to save after expanding.
                boolean needAudioServiceRefresh =
                        audioService != null &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Audio292936.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio292936.this.getShuffleMode();
                Playlist loadedPlaylist = Audio292936_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode =
                            repeatMode;
                    playlist.shuffleMode =
                            shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(Audio292936.this.getShuffleMode());
                    updateRepeatIndicator(Audio292936.this.getRepeatMode());
                    if (needAudioServiceRefresh) {
                        // Configure audioService with the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                }
                // Ends the progress display even when the manager had no playlist to give.
                hideRefreshAction();
            } else if ("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored; only an expansion error ends the progress
                // display, other statuses change nothing here.
                String status = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // ErrorStatus constant, so the manager must send one of its names.
                    ErrorStatus errorStatus = ErrorStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Sets up the track position seek bar and play/pause labels
    private void updateSeekBar() {
        // Looked up again on each call because onStop sets the field to null. When the bar is
        // missing, nothing here runs, the play and pause buttons included.
        seekBar = (SeekBar) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.seekbar);

        if (seekBar != null) {
            // The bar is disabled when there is no service or the service plays another list, so
            // the user cannot seek a track this screen does not own.
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                // Before the player is prepared its duration is not usable, so the bar stays at 0
                // and only the listener and buttons are set.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00 with the bar at the
                    // start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second refresh loop only while playing; progressUpdater
                    // keeps posting itself for as long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Changes made by code, such as setProgress from the updater, are ignored;
                        // only a user drag seeks, and only when this list is the one playing,
                        // while the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }

        }
    }

    /**
     * Shows pause while this screen's list is playing and play in every other case, so exactly one
     * of the two is visible when both exist. Example: playback of a different list still shows the
     * play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // playing alone is not enough, because the service may be playing a list from another
        // screen.
        boolean isServicePlayingPlaylist = (playing && Audio292936.this.isServicePlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.play);
        }
        if (playButton != null) {
            if (isServicePlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.pause);
        }
        if (pauseButton != null) {
            if (isServicePlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service's list matches this screen's by isSameAs; it says nothing about
     * whether sound is playing at the moment.
     */
    private boolean isServicePlayingPlaylist() {
        boolean isServicePlayingPlaylist = (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
        return isServicePlayingPlaylist;
    }

    private void setCurrentTimeText(String timeText) {
        // The label is looked up lazily; stopBlinking also depends on this field being set.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    // Updates the seek bar position every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Posts itself again after 1000 ms only while the service is playing, so the loop ends
            // on its own at pause or stop, and also when onStop has set seekBar to null. A
            // position of -1 is written to the bar unchanged, while the label shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void requestStoragePermission(final int requestType, final int trackIndex) {
        // The pending pair is stored before any dialog or system prompt, because
        // onRequestPermissionsResult learns the track only from pendingTrackIndex.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // Permission granted: the sound is set at once and the pending pair cleared. Not granted
        // and a rationale advised: a confirm dialog comes first. Otherwise the system prompt opens
        // directly, using the request type as its request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed
                showConfirmDialog(getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // pendingRequestType equals requestType at this point and
                                    // becomes the request code, so onRequestPermissionsResult can
                                    // map it back to a sound type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio292936.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        // Cancellation is also treated the same as negative button press
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestType);
            }
        } else {
            // A code other than the three sound codes sets nothing, but the pending pair is still
            // cleared below.
            switch (requestType) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Always explains first; OK opens the system write-settings screen for this app, and
     * onActivityResult then continues with requestStoragePermission if the right was granted. The
     * negative button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // Request setting change permission
        showConfirmDialog(getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri must name this app's own package so the
                                // settings screen opens for this app.
                                intent.setData(Uri.parse("package:com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                // Cancellation is also treated the same as negative button press
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    // Checks whether the app may write system settings
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for this right, so it is treated as granted.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }
        return canWriteSettings;
    }

    private boolean hasPhoneRadio() {
        // Only an explicit PHONE_TYPE_NONE counts as no radio; a missing TelephonyManager leaves
        // the answer true.
        boolean hasRadio = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Example: a tablet reporting PHONE_TYPE_NONE gets false, which hides the ringtone item in
        // the context menu and blocks the ringtone type in setAsRingtone.
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasRadio = false;
            }
        }
        return hasRadio;
    }

    // Checks that the cached file of a track is still on storage
    private boolean storageFileExists(String fromUri) {
        // Each check short-circuits: a missing cache service or a null or empty uri gives false
        // before any File is built; otherwise the answer is whether the path the cache service
        // gives for that uri exists.
        return cacheService != null && fromUri != null && fromUri.length() > 0
                && new File(cacheService.getFilePath(fromUri)).exists();
    }

    private void savePlaylist() {
        // Saves the list through the manager into Audio292936_playlist.json; completion comes back
        // as PLAYLIST_SAVED, which needs no handling.
        Intent saveIntent =
                new Intent("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.action.SAVE",
                        null, Audio292936.this, Audio292936_PlaylistManager.class);
        saveIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.FILENAME",
                "Audio292936_playlist.json");
        // The list must be in the manager's current-playlist slot before the service starts, since
        // the intent itself carries only the file name.
        Audio292936_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Listens to broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays a list other than this screen's,
            // so another screen's playback never moves these controls.
            if (!isServicePlayingPlaylist()) return;

            if ("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.STATE");
                int playerType = intent.getIntExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // any other value and for a missing extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // While preparing, the pause button already shows, the title switches to the
                    // new track and the bar and label return to zero.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The bar may have been cleared in onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it is null or currently shows the
                        // no_track text, which is kept.
                        if (statusText != null && !statusText.equals(getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.no_track))) setTrackTitle("");
                        break;
                    // updateSeekBar sets the maximum and starts the once-a-second refresh loop now
                    // that playback has begun.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause keeps the position and makes the time label blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The whole list is redrawn after any state change so each row's play state
                // follows the service.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0, which moves the bar to the start.
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            } else if ("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. Example: while stopped, a
                // non-empty text is replaced by "" unless the title currently shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.no_track))) nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.broadcast.ERROR".equals(action)) {
                // A service error message takes the place of the track title; a missing message
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void setTrackTitle(String titleText) {
        // statusText is stored before the view check so the text survives recreation even when the
        // view is not there yet.
        statusText = titleText;
        if (trackTitleView == null) trackTitleView =
                (TextView) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(titleText);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Looked up on each call; without the indicator nothing changes.
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only recolors the current image, while SEQUENTIAL and any other value set
            // the shuffle icon and the switched-off tint.
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
            // active color; OFF and any other value show the plain icon in the switched-off tint.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeColors.resolveColor(this, com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Applies the mode to this screen's list and to the service's list, updates the indicator,
        // stores the mode as PLAYLIST_MODE for getShuffleMode and shows the toast if one is given.
        // For SHUFFLE this list is reshuffled first.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Copy this playlist's shuffled order to the audio service's playlist if both playlists match
                boolean copySucceeded = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        // The order is copied when the sizes agree or the service list is empty,
                        // so both lists walk tracks in the same order. Example: 10 items here and
                        // 10 there are copied; 10 here and 12 there make the service list shuffle
                        // on its own.
                        if (servicePlaylist.items == null ||
                                servicePlaylist.items.size() == 0 ||
                                (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                            // A new ArrayList is built so a later reshuffle of one list does not
                            // reorder the other.
                            servicePlaylist.shuffleOrder =
                                    new ArrayList<>(playlist.shuffleOrder);
                            copySucceeded = true;
                        }
                    }
                }
                if (!copySucceeded) servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getShuffleMode right after this returns the new value.
        SharedPreferences appState = getSharedPreferences("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioActivity", MODE_PRIVATE);
        if (appState != null) {
            SharedPreferences.Editor editor = appState.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service receives the mode through its setter and this screen's list through the
        // field; the preference written below is what getRepeatMode reads.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        // Stored under REPEAT_MODE in the same preferences file that holds PLAYLIST_MODE.
        SharedPreferences appState = getSharedPreferences("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioActivity", MODE_PRIVATE);
        if (appState != null) {
            SharedPreferences.Editor editor = appState.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode defaultRepeatMode = null;
        SharedPreferences appState = getSharedPreferences("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioActivity", MODE_PRIVATE);
        if (appState != null) {
            // The preference is the source of truth, with OFF when nothing is stored; valueOf
            // throws if a stored name matches no RepeatMode constant.
            defaultRepeatMode = Playlist.RepeatMode.valueOf(appState.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The playlist and service fallbacks apply only when appState was null.
        if (defaultRepeatMode == null) {
            if (playlist != null) {
                defaultRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                defaultRepeatMode = audioService.getRepeatMode();
            } else {
                defaultRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return defaultRepeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode defaultShuffleMode = null;
        SharedPreferences appState = getSharedPreferences("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioActivity", MODE_PRIVATE);
        if (appState != null) {
            // Same scheme as getRepeatMode: the stored name under PLAYLIST_MODE wins, SEQUENTIAL
            // when nothing is stored, and the other fallbacks apply only when appState is null.
            defaultShuffleMode = Playlist.ShuffleMode.valueOf(appState.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (defaultShuffleMode == null) {
            if (playlist != null) {
                defaultShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                defaultShuffleMode = audioService.getShuffleMode();
            } else {
                defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultShuffleMode;
    }

    // Changes the refresh action button to a progress bar
    private void showRefreshAction() {
        // Before the options menu exists there is no item to expand, so showProgress records the
        // request and onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    // Changes the progress bar back to a refresh action button
    private void hideRefreshAction() {
        // showProgress is cleared in both cases so a later menu creation does not show progress
        // again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showProgress = false;
    }

    // Receives AudioCacheService broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Builds the share text for an item
    private String describeItem(AudioItem item) {
        // Example: title "Song" with artist "A", no album and year "Y" gives "Song (A, Y)"; with a
        // shareable link the uri follows after a space. With no title, the uri alone is used, or
        // "" when there is none. The result is always passed through the listening_to format
        // string.
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Each count is 0 or 1 and only marks whether that field is non-empty.
                int artistCount = 0;
                if (artist != null && artist.length() > 0)
                    artistCount++;
                int albumCount = 0;
                if (album != null && album.length() > 0)
                    albumCount++;
                int yearCount = 0;
                if (year != null && year.length() > 0)
                    yearCount++;

                // The parentheses appear only when at least one of artist, album or year is
                // present, and the parts are joined with ", " in that order.
                if (artistCount != 0 || albumCount != 0 || yearCount != 0) {
                    text = text + " (";
                    if (artistCount != 0) {
                        text += artist;
                        if (albumCount != 0) {
                            text += ", " + album;
                        }
                        if (yearCount != 0) {
                            text += ", " + year;
                        }
                    } else if (albumCount != 0) {
                        text += album;
                        if (yearCount != 0) {
                            text += ", " + year;
                        }
                    } else if (yearCount != 0) {
                        text += year;
                    }
                    text += ")";
                }

                // Only links the item reports as shareable are added, so other uris stay out of
                // the shared text.
                if (item.isShareableLink()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                // Without a title the uri is used as the text, and no parenthesised details are
                // added.
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.listening_to, text);
    }

    private void showToast(String toastText) {
        // Empty or null texts show nothing at all.
        if (toastText != null && toastText.length() > 0) {
            // The Toast is created once with an empty text and reused afterwards, its text
            // replaced on each call.
            if (toast == null) toast =
                    Toast.makeText(Audio292936.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    // Shows the playlist in the recycler view and restores the list position
    private void refreshPlaylistView() {
        // The first call creates the adapter with this activity as its listeners; later calls swap
        // the adapter's list. The scroll position comes from "listIndex", written by
        // savePlaylistState in onPause.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // When refreshPending is set, track 0 starts if the service is stopped, or paused on a
            // different list; && binds tighter than ||, so a stopped service starts whatever list
            // it held. The flag is cleared whether or not playback started.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // After inflating the controls and setting up the list, the state saved in
        // onSaveInstanceState is restored, then the list is obtained in one of three ways: while
        // the manager is still loading, only flags are restored and progress shown if expanding;
        // when expandable, a LOAD request is sent and the list arrives later by broadcast, so
        // playlist stays null until then; otherwise it is built from the resource arrays at once.
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.Audio292936_activity_title);

        // Inflate music controls
        ViewStub musicControlStub = (ViewStub) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.music_controls);
        // Without the stub, the controls are not inflated and every later lookup of their views
        // returns null, which the null checks elsewhere tolerate.
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.layout.music_controls);
            // NO_ID keeps the id the inflated layout gives its own root instead of giving it the
            // stub's id.
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlStub.inflate();
            if (musicControls == null) musicControlStub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton controlButton = (ImageButton) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.prev);
        if (controlButton != null) controlButton.setOnClickListener(this);

        controlButton = (ImageButton) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.next);
        if (controlButton != null) controlButton.setOnClickListener(this);

        controlButton = (ImageButton) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.indicator_shuffle);
        if (controlButton != null) controlButton.setOnClickListener(this);

        controlButton = (ImageButton) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.indicator_repeat);
        if (controlButton != null) controlButton.setOnClickListener(this);

        // The recycler view is used without null checks in several places, so the audio_main
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the default share text as not yet resolved.
        if (defaultShareTextId == -1) {
            defaultShareTextId = ShareTextBuilder.resolveDefault(this);
        }

        // Restore the state saved in onSaveInstanceState()
        boolean sentTrackInfoDownload = false;
        // The restored values mirror the keys written by onSaveInstanceState, with the same names,
        // including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the activity was destroyed makes this creation ask for
            // a zero maximum playlist age.
            if (gettingTrackInfo != null) {
                sentTrackInfoDownload = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is applied at once; its view exists because the controls were
            // inflated above.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            // A progress request or refresh item restored here takes effect when
            // onCreateOptionsMenu runs.
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Recreation never carries over a pending start of track 0.
        refreshPending = false;

        // While the manager is still loading from an earlier instance, no second LOAD request is
        // sent; its broadcast will reach this instance once onStart registers the receiver.
        if (!Audio292936_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                // An expandable list always shows the refresh item.
                needRefresh = true;

                // A stored playlist older than one day is treated as stale. Age 0 is
                // used while track info is showing or being fetched after recreation.
                long maxFileAgeMilliseconds = (!showingTrackInfo && !sentTrackInfoDownload) ?
                        DateUtils.DAY_IN_MILLIS :
                        0L;

                // Start loading previously stored playlist, if any
                Intent loadIntent =
                        new Intent("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.action.LOAD",
                                null, this, Audio292936_PlaylistManager.class);

                // Same file name that expandPlaylist and savePlaylist use, so load, expansion and
                // save all share one stored list.
                loadIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.FILENAME",
                        "Audio292936_playlist.json");
                loadIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxFileAgeMilliseconds);

                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
                // PlaylistManagerReceiver, the second of which starts an expansion.
                startService(loadIntent);
            } else {
                Playlist.Builder builder =
                        new Playlist.Builder(this);
                builder.path = "Audio292936/playlist_774133_671848_292936";
                // The four resource arrays below are parallel: index i of each describes the same
                // track, and expandPlaylist hands the same arrays to the manager.
                builder.state = Playlist.Builder.PlaylistBuilderState.FROM_ARRAYS;
                Resources resources = getResources();

                builder.setTracks(
                        resources.getStringArray(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.array.Audio292936_track_files),
                        resources.getStringArray(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.array.Audio292936_track_titles),
                        resources.getStringArray(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.array.Audio292936_track_descriptions),
                        resources.getStringArray(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.array.Audio292936_track_types));
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = Audio292936.this.getShuffleMode();
                builder.repeatMode = Audio292936.this.getRepeatMode();
                builder.activityClassName = Audio292936.this.getClass().getName();
                // The list takes its shuffle and repeat modes from the stored preferences.
                playlist = builder.build();

                // The list is shown at once, since nothing else will deliver it for a
                // non-expandable playlist.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are worked out here; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this);
            }
            // An expansion still running from an earlier instance keeps the progress display.
            if (Audio292936_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAd(this,
                (LinearLayout) findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is sent, so onStart does not bind again while a connect is pending;
     * onStop clears it with the binding.
     */
    private boolean serviceBindRequested = false;
    /**
     * Each flag both decides whether onCreateTrackContextMenu adds the item and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays and is always shown as an
     * action.
     */
    private boolean showShareAction = true;

    // Saves the track info dialog state, the refresh flags and the status text
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is running, so onCreate can tell a running fetch
        // from none.
        if (gettingTrackInfo != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the key is
        // left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewContainer = trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.scrollview);
            if (scrollViewContainer != null) {
                trackInfoScrollY = scrollViewContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saved so the restored title survives even if no service broadcast arrives after
        // recreation.
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The system calls this only when recreating for a configuration change; onPause sets the
        // flag back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Sets the ringtone once the storage permission is granted
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code says which type to set, and the track comes from pendingTrackIndex
        // because the callback carries none. An empty grantResults array means the request was
        // dismissed.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the outcome, including codes passed on to super.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    // Continues a pending ringtone request after returning from the write settings screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The decision rests on canWriteSettings rather than resultCode; when the right is now
        // granted and a request is pending, the storage permission step follows and may show its
        // own prompt.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must be set; a request cleared by a cancel meanwhile is not resumed.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Saves current playlist position
    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position, player state and current index in onPause, so
        // refreshPlaylistView can scroll back after a return.
        savePlaylistState();
        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again when
        // recreating for a configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, so a change made on another screen applies when returning
        // here.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds without starting the service; playback is started later with explicit startService
        // calls carrying play, pause or stop actions.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent =
                    new Intent(
                            "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.audio.action.START",
                            null, this,
                            AudioService.class);
            startIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE creates the service for the binding if it is not running;
            // onServiceConnected fills audioService once it is ready.
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // The audio service receiver hears state, text, position, track and error broadcasts and
        // passes them on only while the service plays this screen's list.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Ringtone results are received only between onStart and onStop.
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager broadcasts for load, not-loaded, save, expansion and error reach this
        // screen only while it is started.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the controls from whatever service reference is held now; the connect callback
        // updates them again once the bind completes.
        updateSeekBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending metadata fetch with cancel(true) before the references are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        // onStop does not clear audioService; it is dropped only here.
        audioService = null;
    }

    // Checks the current shuffle and repeat modes in the options menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle submenu checks its off item for SEQUENTIAL and its on item for any other
        // mode.
        MenuItem item = menu.findItem(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.shuffle_mode_off :
                        com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.shuffle_mode_on);
                if (shuffleItem != null) shuffleItem.setChecked(true);
            }
        }

        item = menu.findItem(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The off item is checked unless the stored mode is ONE_TRACK or ALL_TRACKS.
                int repeatMenuItemId = com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatMenuItem = repeatMenu.findItem(repeatMenuItemId);
                if (repeatMenuItem != null) repeatMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Builds the track context menu
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each item carries the track index as its item id and the action as its group id: 6 track
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on
        // the same group numbers, so both must change together. A missing list or invalid index
        // leaves the menu empty.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The info item is added only for a real item; a null item still gets the
                    // sound and share items under a generic header.
                    menu.add(6, trackIndex, 0,
                            com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.audio_context_menu_title);
                }
                // The ringtone item needs a phone radio as well as the flag, matching the check in
                // setAsRingtone.
                if (ringtoneMenuEnabled) {
                    if (hasPhoneRadio()) {
                        menu.add(1, trackIndex, 0,
                                com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, trackIndex, 0,
                            com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, trackIndex, 0,
                            com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, trackIndex, 0,
                            com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Click listener
    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indexes, such as a missing adapter position, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Each button id from onCreate is handled here; stop is handled too, although onCreate
            // wires no listener for it.
            switch (v.getId()) {
                case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.play:
                    // Hands this screen's list to the service and starts it at the list's current
                    // index, or at 0 without a list; nothing happens until the service reference
                    // exists.
                    if (audioService != null) {

                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent startIntent = new Intent(audioService.getPlayAction(),
                                null, Audio292936.this, audioService.getClass());
                        // The list's current index decides where playback starts, so a previous or
                        // next press made while idle also moves the start track.
                        startIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.PLAYER_TYPE",
                                0);
                        startService(startIntent);
                    }
                    break;
                case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, Audio292936.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, Audio292936.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.prev:
                    // When the service plays this list the service moves the track.
                    if (isServicePlayingPlaylist()) {
                        Intent prevIntent =
                                new Intent(audioService.getPreviousAction(),
                                        null, Audio292936.this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        // Otherwise only the list's current index moves back and the rows are
                        // redrawn to show it; no playback starts.
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.next:
                    if (isServicePlayingPlaylist()) {
                        Intent nextIntent =
                                new Intent(audioService.getNextAction(),
                                        null, Audio292936.this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                    // switches to SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                (getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.audio_shuffle_is_on)));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                (getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.audio_shuffle_is_off)));
                    }
                    break;
                case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                    // own toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    (getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.repeating_current_song)));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    (getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.repeating_all_songs)));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    (getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.repeat_is_off)));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // The item id is the track index; -1 means no index and goes straight to super.
        if (menuItemId != -1) {
            boolean resetProgress = true;
            // Groups handled below all return true, even when a guard inside stops the action;
            // unknown groups go to super.
            int trackIndex = menuItemId;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The write-settings right is checked first: without it the user goes to
                        // the system screen and the storage step follows from onActivityResult;
                        // with it the storage step runs at once. The same order applies to groups
                        // 2 and 3.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // Sharing needs a list and an existing item; otherwise a toast explains
                        // why nothing was sent.
                        Intent shareIntent = null;

                        AudioItem selectedItem = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String textToSend = describeItem(selectedItem);
                                // describeItem always wraps its text in listening_to, so this
                                // fallback to the default share text only applies when that
                                // formatted result is empty.
                                if (textToSend.length() == 0) {
                                    textToSend =
                                            getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.listening_to,
                                                    ShareTextBuilder.buildText(this, defaultShareTextId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                            } else {
                                Toast.makeText(Audio292936.this,
                                        com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio292936.this,
                                    com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            Audio292936.this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (selectedItem.type.isLiveStream()) {
                            }
                            // gettingTrackInfo must be set before showDialog, because
                            // onPrepareDialog for dialog 3 reads it to start the fetch.
                            gettingTrackInfo = selectedItem;
                            // Shows the progress dialog; onPrepareDialog starts the right metadata
                            // task for the item.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // Live streams and non-cacheable items are never downloaded. With the
                            // cache service bound the download starts directly; otherwise an
                            // intent to AudioCacheService carries the uri and AUTOPLAY true.
                            if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true);
                                } else {
                                    Intent downloadIntent =
                                            new Intent(
                                                    "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI", selectedItem.uri);
                                    // AUTOPLAY true here distinguishes group 11 from group 12,
                                    // which sends false.
                                    downloadIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Intent downloadIntent =
                                            new Intent(
                                                    "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI", selectedItem.uri);
                                    // Same as group 11 but with AUTOPLAY false and the matching
                                    // false argument in the direct call.
                                    downloadIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String uri = selectedItem.uri;
                            if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                // Cancel a running download
                                CacheItem.CacheStatus cacheStatus =
                                        cacheService.cache.getStatus(uri);
                                // Only a track whose status is DOWNLOADING gets a cancel; QUEUED
                                // and every other status are left alone.
                                if (cacheStatus != CacheItem.CacheStatus.QUEUED
                                        && cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent =
                                            new Intent("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.action.CANCEL",
                                                    null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI", uri);
                                    // The cancel is sent to FileDownloader through the cache
                                    // service's own context.
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the chosen track.
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Acts only when the row is the current track of the list the service is
                        // playing; for any other row nothing happens. Group 16 sends pause; group
                        // 17 below sends stop with the same guard.
                        boolean currentTrackSelected =
                                (playlist.isSameAs(audioService.getPlaylist())) &&
                                        (playlist.isCurrentIndex(trackIndex));
                        if (currentTrackSelected) {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            Intent startIntent = new Intent(audioService.getPauseAction(),
                                    null, Audio292936.this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean currentTrackSelected =
                                (playlist.isSameAs(audioService.getPlaylist())) &&
                                        (playlist.isCurrentIndex(trackIndex));
                        if (currentTrackSelected) {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            Intent startIntent = new Intent(audioService.getStopAction(),
                                    null, Audio292936.this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean currentTrackSelected =
                                (playlist.isSameAs(audioService.getPlaylist())) &&
                                        (playlist.isCurrentIndex(trackIndex));
                        if (currentTrackSelected) {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            resetProgress = true;
                        } else if (cacheService != null) {
                            resetProgress = true;
                        } else {
                            resetProgress = false;
                        }
                        // Current track: seek to 0, then reset stored progress if the cache
                        // service is bound. Other track: reset progress only with the cache
                        // service. Example: the current track without a cache service seeks to 0
                        // and redraws but stores no progress; another track without one changes
                        // nothing.
                        if (resetProgress) {
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getTrackUri(trackIndex), 0);
                            }

                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                // Deletes the cached copy directly when the cache service is
                                // bound, otherwise through a DELETE intent with the uri.
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent removeIntent =
                                        new Intent("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI", selectedItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.menu.audio_list_options_menu, menu);

        // Share menu item
        if (showShareAction) {
            // The share item is forced to always show as an action with the share icon; when
            // showShareAction is false it is removed from the menu.
            MenuItem shareItem = menu.findItem(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.share);
        }

        // Refresh Action
        if (needRefresh) {
            // The refresh item is kept only while needRefresh is true, and the item reference is
            // stored so showRefreshAction and hideRefreshAction can expand or collapse it.
            refreshMenuItem = menu.findItem(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.refresh);
            // A progress request made before the menu existed is applied now that the item is
            // there.
            if (showProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.refresh);
        }

        // Passes the menu on to the base class's three-argument version.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist in case it has expanded and may change
        if (playlistExpandable) {
            // A save already running is not repeated, so leaving twice in quick succession sends
            // one SAVE.
            if (!Audio292936_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Stops a cache sync pass, since its results would land on a screen that is no longer
        // visible.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding a connection that is not bound throws, so the flag guards it; both flags are
        // cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Receivers are unregistered and set to null so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next start looks them up again and updateSeekBar refreshes the
        // title; hideRefreshAction also clears any pending progress request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    // Saves the playlist state (the list position, player state and current track index)
    private void savePlaylistState() {
        if (layoutManager != null) {
            // When no row is fully visible the layout manager returns NO_POSITION, stored as 0.
            // Example: a list scrolled so row 7 is the first fully visible row stores 7, and
            // refreshPlaylistView scrolls back to it.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // The list's playerState must be non-null here, since its name is stored;
                        // the current index is stored alongside it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shared by every instance and created in the static initializer; isParentReachable uses
     * helper.
     */
    static private AndromoActivity.NavigationHelper helper;
    static private boolean firstRun;
    /**
     * Created with the activity on the main thread, so posts from metadata listeners run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotationValue = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.Audio292936_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad is refreshed on restart only for an expandable playlist.
        if (playlistExpandable) {
            AdManager.refreshAd();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached, with the "material"
        // argument.
        return helper.canReachParent(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.layout.audio_main);
    }

    static {
        // Runs once when the class loads, before any instance uses helper.
        firstRun = true;
        helper = new AndromoActivity.NavigationHelper();

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the track info dialog and dialog 3 the progress shown during a metadata
        // fetch. The system calls this once per id and then calls onPrepareDialog on every show,
        // so content is filled there, not here.
        switch (id) {
            case 2:
                // trackInfoView belongs to this dialog, and onPrepareDialog and
                // onSaveInstanceState read it.
                trackInfoView = LayoutInflater.from(this).
                        inflate(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear showingTrackInfo so a later recreation does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only does something while a fetch is running; removeDialog(3)
                        // discards the progress dialog so the next showDialog(3) builds a new one
                        // and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // doRedraw true means the item was handled here; shuffle items leave it false, so super
        // also sees them.
        int id = item.getItemId();
        boolean doRedraw = false;
        switch (id) {
            case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.goto_current_track:
                doRedraw = true;
                // This item only shows the no_current_track toast.
                Toast.makeText(Audio292936.this, com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.refresh: {
                // The list position is saved before the expansion replaces the list, so
                // refreshPlaylistView can scroll back afterwards.
                savePlaylistState();
                expandPlaylist();
                doRedraw = true;
                break;
            }
            case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.repeat_mode_off:
                // Repeat items change nothing while there is no playlist, and then go to super.
                if (playlist != null) {
                    doRedraw = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.repeat_mode_single:
                if (playlist != null) {
                    doRedraw = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.repeat_mode_all:
                if (playlist != null) {
                    doRedraw = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.share:
                String textToSend = "";
                // Text comes from the service when it is prepared: its now-playing text unless
                // empty or equal to no_track, plus the current item's uri when shareable.
                // Otherwise it comes from this list's current item through describeItem.
                if (audioService != null && audioService.isPrepared()) {
                    String playbackTitle = audioService.getNowPlayingText();
                    if (playbackTitle != null && playbackTitle.length() > 0 && !playbackTitle.equals(getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.no_track))) {
                        textToSend = getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.listening_to,
                                playbackTitle);
                    }
                    AudioItem playItem = audioService.getCurrentItem();
                    if (playItem != null && playItem.isShareableLink()) {
                        if (textToSend.length() > 0) textToSend += " ";
                        textToSend += playItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only a list with a current index is described.
                    textToSend = describeItem(playlist.getCurrentItem());
                }
                // Falls back to the default share text when nothing else produced text.
                if (textToSend.length() == 0) {
                    textToSend = getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.listening_to,
                            ShareTextBuilder.buildText(this, defaultShareTextId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                startActivity(shareIntent);
                doRedraw = true;
                break;
            case com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio292936.this, audioService.getClass());
                    startService(stopIntent);
                }
                doRedraw = true;
                break;
        }
        // Unhandled items reach super; handled ones return true without calling it.
        return doRedraw || super.onOptionsItemSelected(item);
    }

    void showTrackInfo(final AudioItem item,
                               final MediaSource source) {
        // Called when a metadata fetch finishes; the task and item are cleared at once, so a
        // cancel from the progress dialog afterwards finds no task.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            // The dialog work is posted to the handler so it runs on the UI thread whichever
            // thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    StringBuilder details;
                    String separator;
                    // The source is compared by reference with MediaSource.empty(); the empty
                    // source leaves only the item title and description.
                    if (source != null && source != MediaSource.empty()) {
                        // Example: title T with page title P gives T, two separators, then P;
                        // without a page title the title is T alone.
                        separator = System.getProperty("line.separator");
                        if (source.getPageTitle().length() > 0) {
                            // Title + separator + Page Title set:
                            trackInfoTitle = item.title + separator + separator + source.getPageTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // One entry per row: online state, current and unique listeners, peak,
                        // maximum and bitrate, joined with the system separator.
                        details = new StringBuilder();

                        // Online status
                        details.append(source.online != 0 ?
                                getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.metadata_status_online) :
                                getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.metadata_status_offline));
                        details.append(separator);
                        // Current listeners
                        details.append(getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.metadata_current_listeners,
                                source.currentListeners, source.uniqueListeners));
                        details.append(separator);
                        // Peak listeners
                        details.append(getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.metadata_peak_listeners,
                                source.peakListeners));
                        details.append(separator);
                        // Max listeners
                        details.append(getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.metadata_max_listeners,
                                source.maxListeners));
                        details.append(separator);
                        // Bitrate
                        details.append(getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.metadata_bitrate,
                                source.bitrate));

                        trackInfoShoutcast = details.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0; // reset scroll position
                    showingTrackInfo = true;
                    // showDialog builds dialog 2 on its first use and calls onPrepareDialog each
                    // time, which copies these fields into the views.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Empties the track info fields before they are filled for another item
    static void clearTrackInfo(final Audio292936 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    // Writes the track info fields into the views of a track info dialog that is already built
    static void updateTrackInfoViews(final Audio292936 activity) {
        // Only a dialog that was already built is updated; before dialog 2 exists this returns
        // without effect.
        final View view = activity.trackInfoView;
        if (view == null) return;
        // ids and texts are parallel arrays, so entry i of one belongs to entry i of the other and
        // both must change together.
        final int[] ids = {com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.title_text,
                com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.artist_text,
                com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.album_text,
                com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.year_text,
                com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.shoutcast_text,
                com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.description_text};
        final String[] texts = {activity.trackInfoTitle, activity.trackInfoArtist,
                activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast,
                activity.trackInfoDescription};
        for (int i = 0; i < ids.length; i++) {
            final TextView textView = (TextView) view.findViewById(ids[i]);
            if (textView != null) textView.setText(texts[i]);
        }
    }

    // A new item's info starts at the top; only recreation restores a saved scroll offset
    static void prepareTrackInfo(final Audio292936 activity) {
        activity.trackInfoScrollY = 0;
    }

    private boolean hasNewHtml(String fromUri) {
        // True when the uri differs from lastHtml; a null uri gives false. Example: a live stream
        // whose uri equals lastHtml is shown from the empty source without a new online fetch.
        return (fromUri != null &&
                (!fromUri.equals(lastHtml)));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 copies the track info fields into its views each time it is shown; dialog 3
        // starts the metadata fetch for gettingTrackInfo.
        if (id == 2) {
            // Nothing is filled unless showTrackInfo has marked the dialog as showing and the view
            // exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.artist_text);
                // Each section shows its heading, divider and text only when the value is
                // non-empty, and hides all three otherwise; album, year and source details follow
                // the same rule.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.description_text);
                // The description is the only section that also restores the scroll offset, since
                // it is the one that can be long.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's views are laid
                            // out; an offset restored from recreation is applied here, and a new
                            // item starts at 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {

            // The item set by the context menu decides the fetch; a null item posts an error
            // display instead.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live stream with a new uri: fetched online. Live stream seen before: shown at
                // once with the empty source. Anything else is read either from the app's assets
                // or from its remote uri.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        OnlineMetadataTask onlineTask =
                                new OnlineMetadataTask(new OnlineTrackInfoListener(this, item));
                        trackInfoTask = onlineTask;
                        onlineTask.execute(new String[]{item.uri});
                    } else {
                        // Shows the dialog without waiting for any task; showTrackInfo clears the
                        // pending task and item.
                        showTrackInfo(item, MediaSource.empty());
                    }
                } else {

                    gettingTrackInfo = item;

                    TrackInfoDialogListener listener =
                            new TrackInfoDialogListener(this, item);

                    // Asset tracks are read through an AssetFileDescriptor opened here on the UI
                    // thread; other tracks go to the remote task with their uri.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask =
                                new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder =
                                    playlist.folder;
                            // A null or empty folder uses the file name alone; otherwise the two
                            // are joined. Example: folder "f" and file "a" give "f/a".
                            String assetFileName = (folder == null || "".equals(folder) ?
                                    fileName :
                                    (folder + "/" + fileName));
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch is abandoned and a basic
                            // info display is posted for the item instead.
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new ShowBasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask =
                                new RemoteMetadataTask(listener);
                        // Results from every task come back through the listener built above with
                        // this activity and the item.
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Posted to the handler, so the error display runs on the UI thread after this
                // method returns.
                if (handler != null) {
                    handler.post(new ShowTrackInfoError(this));
                }
            }
        }
    }
}
