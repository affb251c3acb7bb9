package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index held in memory. It travels to the saver and back from the loader as a parcel,
 * and the saver and loader keep it in a file with write and read. The methods are synchronized
 * because the activity's sync task reads and sets entries off the main thread.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    // The shared "no cache" value; the service replaces it with a map of its own
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final String cacheDirectory;
    /**
     * Keyed by the track's uri.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheStatusListener listener;

    public AudioCacheMap() {
        // The app's own folder on external storage; it needs no context, as the service makes
        // its map before it is attached to one.
        this(new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath());
    }

    private AudioCacheMap(final String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    // The entry of the uri, made when the uri is not tracked yet
    private CacheItem track(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(final String uri) {
        CacheItem item = items.get(uri);
        // An untracked uri gets the neutral item and stays untracked.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public synchronized void setListener(final CacheStatusListener statusListener) {
        listener = statusListener;
    }

    @Override
    public synchronized void setProgress(final String uri, final int progress) {
        track(uri).progress = progress;
    }

    @Override
    public synchronized void setProgressStatus(final String uri, final int progress,
                                               final CacheItem.CacheStatus status) {
        track(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public synchronized void setStatus(final String uri, final CacheItem.CacheStatus status) {
        CacheItem item = track(uri);
        // Only a change is reported, so the sync task setting the same status again stays quiet
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public synchronized void setFilePath(final String uri, final String filePath) {
        track(uri).filePath = filePath;
    }

    @Override
    public synchronized void setExists(final String uri, final boolean exists) {
        track(uri).isCached = exists;
    }

    @Override
    public synchronized boolean isTracked(final String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(final String uri) {
        return getItem(uri).isCached;
    }

    @Override
    public synchronized CacheItem.CacheStatus getStatus(final String uri) {
        return getItem(uri).status;
    }

    @Override
    public synchronized String getFilePath(final String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public synchronized String getFileName(final String uri) {
        String filePath = getItem(uri).filePath;
        // Gives "" while the track has no path.
        return filePath.length() > 0 ? new File(filePath).getName() : "";
    }

    @Override
    public synchronized String generateFilePath(final String uri) {
        // The file keeps the name the uri ends with, so a cached copy still says what it is. A
        // number goes before the extension while a file or another track already has the name.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // A dot at index 0 does not start an extension, so ".mp3" gets the number at its end:
        // ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(cacheDirectory, name);
        for (int i = 1; file.exists() || isPathTaken(uri, file.getPath()); i++) {
            file = new File(cacheDirectory, base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * The entry of the uri itself is skipped, so asking again for the same track does not count
     * its own path as taken. An existing file still moves it on.
     */
    private boolean isPathTaken(final String uri, final String filePath) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && filePath.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The field order here must match read exactly; the file has no version mark. writeUTF takes
     * strings up to 65535 encoded bytes and throws an IOException above that.
     */
    synchronized void write(final DataOutputStream out) throws IOException {
        out.writeUTF(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.isCached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads what write wrote. A file cut short throws an IOException and an unknown status an
     * IllegalArgumentException.
     */
    static AudioCacheMap read(final DataInputStream in) throws IOException {
        // The directory comes from the file, not from the current storage path.
        AudioCacheMap map = new AudioCacheMap(in.readUTF());
        for (int i = 0, n = in.readInt(); i < n; i++) {
            CacheItem item = map.track(in.readUTF());
            item.filePath = in.readUTF();
            item.isCached = in.readBoolean();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel dest, final int flags) {
        // The order must match createFromParcel below; a status name that is written has to exist
        // in CacheStatus when it is read back.
        dest.writeString(cacheDirectory);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeInt(item.isCached ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            AudioCacheMap map = new AudioCacheMap(in.readString());
            for (int i = 0, n = in.readInt(); i < n; i++) {
                CacheItem item = map.track(in.readString());
                item.filePath = in.readString();
                item.isCached = in.readInt() != 0;
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
