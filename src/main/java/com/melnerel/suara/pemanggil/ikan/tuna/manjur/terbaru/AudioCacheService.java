/*
 * Keeps an in-memory map from audio URIs to cache records, and runs the slow work in separate
 * services: FileDownloader fetches files, AudioCacheSaver writes the map to a file and
 * AudioCacheLoader reads it back. Requests come in through onStartCommand actions or through
 * direct calls on the bound service. They go to download, deleteItem, saveCache or loadCache,
 * which update the map and start the matching service. The three receivers registered in onCreate
 * take those services' reply broadcasts, update record status and re-broadcast them under
 * AudioCache actions. The saving and loading names, pendingFileName and the cache reference are
 * shared across these paths, and onDestroy unregisters the receivers before it saves the map to
 * loadedFileName.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every AudioCacheStore method delegates to cache and returns an empty or negative default when
 * cache is null, which is its state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * File name handed to the saver still in flight, or "" when none; saver replies naming any
     * other file are dropped, and a second save of this name is refused.
     */
    private String savingFileName;
    /**
     * File name handed to the loader still in flight, or "" when none; loader replies for any
     * other name are dropped.
     */
    private String loadingFileName;
    /**
     * Read by loadCache to decide whether a load must wait behind a save of the same file.
     */
    private boolean saving;
    private boolean loading;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file the current map came from, set only by a LOADED reply; onDestroy saves the
     * map back to it, and while it is "" that save is skipped.
     */
    String loadedFileName = "";
    /**
     * A load that arrived while the same file was being saved; the saver receiver starts it once
     * the save ends, in success, cancel or error.
     */
    String pendingFileName = "";
    /**
     * Starts as an empty map, is replaced wholesale by the map a LOADED reply carries, and is set
     * to null in onDestroy.
     */
    AudioCacheStore cache = new AudioCacheMap();
    /**
     * External listener, called after the status broadcast by the wrappers installed in onCreate
     * and after each load; it is never handed to the map itself.
     */
    private CacheStatusListener listener;
    private final Handler handler = new Handler();

    @Override
    public final CacheItem getItem(String uri) {
        // With no cache this returns CacheItem.empty() rather than null, so callers need no null
        // check.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheStatusListener statusListener) {
        // Takes effect for the next status change, because the map's wrapper listener reads this
        // field each time it fires.
        listener = statusListener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        // Updates made while cache is null, such as after onDestroy, are dropped without error.
        if(cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status) {
        if(cache != null) {
            cache.setProgressStatus(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if(cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setFilePath(String uri, String filePath) {
        if(cache != null) {
            cache.setFilePath(uri, filePath);
        }
    }

    @Override
    public final void setExists(String uri, boolean exists) {
        if(cache != null) {
            cache.setExists(uri, exists);
        }
    }

    /**
     * Returns true when the file is already on disk or a download was started, and false for a
     * null or empty uri, a null cache or unavailable storage; in those cases status is left
     * unchanged. For example, with overwrite false and a cached record whose file exists, the
     * record becomes READY, ALREADY_IN_CACHE is broadcast with the stored path, and nothing is
     * downloaded.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        if(cache != null && uri != null && uri.length() > 0) {
            if(!overwrite
            && cache.isCached(uri)) {
                String filePath = cache.getFilePath(uri);
                // A record that says cached but whose file was removed from disk falls through to
                // a fresh download below.
                if(new File(filePath).exists()) {
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI", uri);
                    intent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TO_PATH", filePath);
                    intent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // Both a first download and an overwrite end up here; without storage the method
            // returns false and starts nothing.
            if(CacheSettings.isStorageAvailable()) {
                // QUEUED stays in place until the downloader reports DOWNLOADING for this uri.
                cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                File dir = new File(cache.getCacheDirectory());
                // The mkdirs result is not checked, so a directory that already exists does not
                // stop the download.
                dir.mkdirs();
                // A path is generated and stored on every download, and TO_PATH is then read back
                // from the record, so the downloader and the cache agree on the target.
                String filePath = cache.generateFilePath(uri);
                cache.setFilePath(uri, filePath);
                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI", uri);
                serviceIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TO_PATH", cache.getFilePath(uri));
                serviceIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // above whether an existing cached copy is reused.
                serviceIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(serviceIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error with an empty FILE extra and no message. Loader and saver errors use it, as do
     * downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Status travels as the enum constant's name string, so receivers must turn it back with
     * CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String file, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.STATUS", status.name());
        intent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILE", file);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isTracked(String uri) {
        return cache != null ? cache.isTracked(uri) : false;
    }

    @Override
    public final boolean isCached(final String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(final String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(final String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(final String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String generateFilePath(final String uri) {
        return cache != null ? cache.generateFilePath(uri) : "";
    }

    /**
     * Ignores a null or empty name (so onDestroy saves nothing before any load) and a repeat of
     * the save in flight. For example, saveCache("a") twice before SAVED starts one saver;
     * saveCache("b") then starts another and makes "b" current, so later replies for "a" are
     * dropped. The cast assumes cache is an AudioCacheMap, the only type assigned to it in this
     * class.
     */
    final void saveCache(final String fileName) {
        if(fileName != null && fileName.length() > 0 && cache != null) {
            if(!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME", fileName);
                // The flag and name are set before startService so that a loadCache of the same
                // file, made right after, is queued instead of started.
                saving = true;
                savingFileName = fileName;
                startService(intent);
            }
        }
    }

    /**
     * For example, while "a" is being saved, loadCache("a") only records "a" as pending, and the
     * saver receiver starts it after the reply. loadCache("b") in the same state starts at once.
     */
    final void loadCache(final String fileName) {
        if(fileName != null && fileName.length() > 0 && cache != null) {
            // A load of the file name already being loaded is ignored until the loader reports
            // back for it. A load of the file being saved waits for the saver's reply.
            if(saving && fileName.equals(savingFileName)) {
                pendingFileName = fileName;
            } else if(!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
                startService(intent);
                // The file now being loaded no longer needs to wait, so a matching pending entry
                // is cleared.
                if(fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Returns true once the uri is cached and storage is available, even if the path is empty or
     * the later delete fails; the real outcome arrives as a DELETED or ERROR broadcast from the
     * FileDeleteTask callback. On success the record is kept but marked as not existing with
     * status READY.
     */
    public final boolean deleteItem(final String uri) {
        if(cache != null && uri != null && uri.length() > 0 && CacheSettings.isStorageAvailable() && cache.isCached(uri)) {
            final String filePath = cache.getFilePath(uri);
            if(filePath != null && filePath.length() > 0) {
                // A file already missing from disk is recorded as gone at once, with no task and
                // no broadcast.
                if(new File(filePath).exists()) {
                    FileDeleteTask.FileDeleteListener listener = new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onDeleteResult(final boolean result) {
                            if(result) {
                                cache.setExists(uri, false);
                                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                Intent intent = new Intent();
                                intent.setAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI", uri);
                                intent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TO_PATH", filePath);
                                AudioCacheService.this.sendBroadcast(intent);
                            } else {
                                // The message is built from a string resource with the file path
                                // filled in.
                                String message = getString(R.string.unable_to_delete_file, filePath);
                                Intent intent = new Intent();
                                intent.setAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.ERROR_MESSAGE", message);
                                // FILE carries the uri here, while broadcastError leaves it empty.
                                intent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILE", uri);
                                AudioCacheService.this.sendBroadcast(intent);
                            }
                        }
                    };
                    FileDeleteTask task = new FileDeleteTask(listener);
                    task.execute(filePath);
                } else {
                    cache.setExists(uri, false);
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reports the file name under FILENAME, while error broadcasts use FILE, so receivers must
     * read the key that fits the action.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    /**
     * Handles the loader's three replies. It acts only when the reply names the file in
     * loadingFileName, so a reply for an earlier or different load leaves all state unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
                if(file != null && file.equals(loadingFileName)) {
                    loadedFileName = file;
                    // The whole map is replaced by the one parcelled by the loader, so the old
                    // map's listener no longer receives changes and a new one is attached below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUDIO_CACHE");
                    if(file.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // Same wrapper as in onCreate: each status change is broadcast, then forwarded
                    // to the external listener.
                    cache.setListener(new CacheStatusListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
                            broadcastStatusChange(uri, status);
                            if(listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME", file);
                    AudioCacheService.this.sendBroadcast(loadedIntent);
                    // Loading state is cleared only after LOADED is sent, and only for the
                    // matching file.
                    loading = false;
                    loadingFileName = "";
                }
            } else if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
                if(file != null && file.equals(loadingFileName)) {
                    broadcastCancelled(file);
                    loading = false;
                    loadingFileName = "";
                }
            } else if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
                if(file != null && file.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the saver's three replies. Each reply for the current save clears the saving state
     * and then starts any load that was waiting on that file, so the loader starts only after the
     * saver has replied.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
                if(file != null && file.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME", file);
                    AudioCacheService.this.sendBroadcast(savedIntent);
                    saving = false;
                    savingFileName = "";
                    // Because saving is now false, loadCache starts the load instead of queueing
                    // it again; pendingFileName is cleared here as well.
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
                if(file != null && file.equals(savingFileName)) {
                    broadcastCancelled(file);
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
                if(file != null && file.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns downloader progress into record status and AudioCache broadcasts. It ignores empty
     * uris and uris the current map does not track, for example entries missing from a map that a
     * load has just put in place.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(cache.isTracked(uri)) {
                        String filePath = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TO_PATH");
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TO_PATH", filePath);
                        AudioCacheService.this.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // This test is a plain if rather than else if, but an action equal to DOWNLOADING
            // can't also equal DOWNLOADED, so at most one branch runs.
            if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(cache.isTracked(uri)) {
                        String filePath = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TO_PATH");
                        // Existence is recorded before the status changes to DOWNLOADED.
                        cache.setExists(uri, true);
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay flag that download() gave the downloader comes back on its
                        // reply and is passed on to listeners.
                        boolean autoplay = intent.getBooleanExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUTOPLAY", false);
                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI", uri);
                        downloadedIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TO_PATH", filePath);
                        downloadedIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUTOPLAY", autoplay);
                        AudioCacheService.this.sendBroadcast(downloadedIntent);
                    }
                }
            } else if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(cache.isTracked(uri)) {
                        // A cancel only changes the status, so it is announced only through the
                        // status-change broadcast.
                        cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    }
                }
            } else if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(cache.isTracked(uri)) {
                        cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.ERROR_MESSAGE");
                        // When the downloader supplied a message, it is broadcast with the uri;
                        // otherwise the generic broadcastError is used.
                        if(errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILE", uri);
                            AudioCacheService.this.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the service object itself through LocalBinder and can call download,
        // deleteItem and the store methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Wraps the external listener around the map's status changes and registers the three reply
     * receivers. Each receiver is registered only while its field is null, and its saving or
     * loading state starts cleared.
     */
    @Override
    public void onCreate() {
        // Replace a missing or shared empty cache with a fresh one
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Status changes always go out as a STATUS_CHANGE broadcast, and the external listener is
        // called after that only if one is set.
        cache.setListener(new CacheStatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
                broadcastStatusChange(uri, status);
                if(listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });
        if(downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                registerPackageReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerPackageReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerPackageReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On Android 13 and later the receivers are registered as not exported, so only broadcasts
     * from this app or the system reach them; earlier versions use the registration without flags.
     */
    private void registerPackageReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered first and the saving state is cleared, so the final save of
     * loadedFileName is not refused as a duplicate, but its reply is no longer received. The map
     * is put in the saver's intent before its listener is removed and cache is set to null.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        saveCache(loadedFileName);
        if(cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart this service with a null intent after
        // killing it, so every start arrives with the intent a caller sent. A start with no action
        // still reaches the action comparisons below and matches none of them.
        String action = intent.getAction();
        // START does nothing beyond getting the service created and running.
        if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.START".equals(action)) {
        } else if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.SAVE_CACHE".equals(action)) {
            String file = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
            if(file == null || file.length() == 0) {
                // Save and load fall back to the same default name, so an action sent without a
                // file name saves and loads the same cache file.
                file = "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru_cache.dat";
            }
            saveCache(file);
        } else if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.LOAD_CACHE".equals(action)) {
            String file = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
            if(file == null || file.length() == 0) {
                file = "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru_cache.dat";
            }
            loadCache(file);
        } else if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.SET_ITEM".equals(action)) {
        } else if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.DOWNLOAD".equals(action)) {
            String uri = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUTOPLAY", false);
            // The boolean result is not used here; a refused download produces no broadcast.
            download(uri, overwrite, autoplay);
        } else if("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.DELETE".equals(action)) {
            String uri = intent.getStringExtra("com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI");
            // As with download, a refused delete, for example for an uncached uri, produces no
            // broadcast.
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }
}
