package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is either a file name inside the playlist's asset folder or
 * a remote http(s) address.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        AUDIO, LIVE_STREAM;

        public final boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a value of the track types array: "stream" is a live stream, anything else a
         * plain audio file.
         */
        static TrackType fromString(final String value) {
            // "stream" and "LIVE_STREAM" match in any case. Null and every other value give AUDIO.
            return "stream".equalsIgnoreCase(value) || LIVE_STREAM.name().equalsIgnoreCase(value) ?
                    LIVE_STREAM : AUDIO;
        }
    }

    /**
     * One shared instance, returned by empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(final String uri, final String title, final String description,
                     final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type is stored as AUDIO, so type is never null after construction.
        this.type = type != null ? type : TrackType.AUDIO;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null, or both have the same uri.
     */
    static boolean isSame(final AudioItem a, final AudioItem b) {
        if (a == null || b == null) return a == b;
        return a.uri == null ? b.uri == null : a.uri.equals(b.uri);
    }

    /**
     * The uri without its scheme, e.g. "example.com/a.mp3" for "http://example.com/a.mp3".
     */
    static String shortUri(final String uri) {
        if (uri == null) return "";
        final int schemeEnd = uri.indexOf("://");
        return schemeEnd >= 0 ? uri.substring(schemeEnd + 3) : uri;
    }

    final boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    // A track shipped in the playlist's asset folder
    final boolean isAsset() {
        // An empty uri is neither remote nor an asset.
        return uri != null && uri.length() > 0 && !isRemote();
    }

    // Only remote files can be downloaded into the cache
    final boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    final boolean isShareableLink() {
        return isRemote();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        final AudioItem other = (AudioItem) o;
        // Equal items always share a uri, so they hash alike. Items with the same uri but another
        // title or type differ yet share a hash.
        return isSame(this, other) && type == other.type
                && (title == null ? other.title == null : title.equals(other.title));
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type travels by its constant name and is read back with valueOf, so renaming a
        // constant breaks parcels that are already stored.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
