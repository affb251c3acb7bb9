package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current index and the repeat and shuffle modes. While
 * shuffling, next and previous follow shuffleOrder, a permutation of the track indexes.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum ExpandMode {AUTOMATIC, MANUAL}

    // MANUAL is a press of next; TRACK_ENDED is the end of the playing track
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    String id;
    String name;
    String source;
    String description;
    String author;
    String image;
    String folder;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Null until the first shuffle or a stored order; playOrder() rebuilds it when its size
     * differs from items.
     */
    List<Integer> shuffleOrder;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; getItem and getCurrentItem then return null.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds a playlist that a PlaylistFile has loaded.
     */
    Playlist(final PlaylistFile file, final Context context) throws IOException {
        try {
            final JSONObject json = file.json;
            id = json.getString("id");
            // A missing name falls back to the app name; the other text fields stay null.
            name = json.optString("name", context.getString(R.string.app_name));
            source = json.optString("source", null);
            description = json.optString("description", null);
            author = json.optString("author", null);
            image = json.optString("image", null);
            folder = json.optString("folder", null);
            // repeatMode, shuffleMode, type and currentIndex are required. An unknown enum name
            // throws IllegalArgumentException, which becomes the IOException below.
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            final JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(track.optString("uri", null),
                        track.optString("title", null), track.optString("description", null),
                        AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            final JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) shuffleOrder.add(order.getInt(i));
            }
            // Not range-checked: a stale index only makes getCurrentItem return null.
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    /**
     * put drops a null value's key, so a null field is absent from the JSON and optString reads it
     * back as null.
     */
    private JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("source", source)
                .put("description", description).put("author", author).put("image", image)
                .put("folder", folder).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("currentIndex", currentIndex);
        final JSONArray tracks = new JSONArray();
        for (final AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        json.put("items", tracks);
        if (shuffleOrder != null) json.put("shuffleOrder", new JSONArray(shuffleOrder));
        return json;
    }

    // Playlist code that touches the views' lists must run on the main thread
    static void checkState() {
        // Compares loopers, so a thread with no looper fails too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    // Whether the list is kept in a stored file and can be expanded again (Refresh)
    static boolean isExpandable(final Context context) {
        return context.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    // Two instances describe the same list when they come from the same source
    final boolean isSameAs(final Playlist other) {
        // A null id never matches, not even on the same instance.
        return other != null && id != null && id.equals(other.id);
    }

    final int size() {
        return items.size();
    }

    final AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    final String getTrackUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    final boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    final int getCurrentIndex() {
        return currentIndex;
    }

    final void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    final boolean isCurrentIndex(final int index) {
        return index != -1 && index == currentIndex;
    }

    final AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    // Makes a new random play order of all tracks
    final void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
    }

    // The track indexes in the order they play
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order left stale by added or removed tracks is reshuffled before use.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) shuffle();
            return shuffleOrder;
        }
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        return order;
    }

    /**
     * Moves to the track after the current one and returns its index, or -1 when the list ends
     * there (the current index then stays). A track that ends with ONE_TRACK plays again; the end
     * of the list wraps to its start unless repeat is OFF.
     */
    final int next(final AdvanceReason reason) {
        if (items.isEmpty()) return -1;
        // Only the end of a track repeats it; a manual next moves on even in ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        final List<Integer> order = playOrder();
        // indexOf gives -1 for an index not in the order, so the first position is used.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Example with 3 tracks in sequence, from index 2: OFF returns -1 and keeps 2;
            // ALL_TRACKS and ONE_TRACK return 0.
            if (repeatMode == RepeatMode.OFF) return -1;
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one and returns its index. The start of the list
     * wraps to its end unless repeat is OFF, where it stays on the first track.
     */
    final int previous() {
        if (items.isEmpty()) return -1;
        final List<Integer> order = playOrder();
        // An index not in the order gives -2 here.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            // With no current track, the first position is used even when repeating. Example with
            // 3 tracks, from the first: OFF stays on it; otherwise the last is chosen.
            position = repeatMode == RepeatMode.OFF || currentIndex == -1 ? 0 : order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from the four resource arrays of a screen: file names (in the folder
     * path), titles, descriptions and track types.
     */
    public static class Builder {

        public enum PlaylistBuilderState {NEW, FROM_ARRAYS, STARTED, RUNNING, FINISHED}

        String id;
        String name;
        String path;
        String source;
        String description;
        String author;
        String image;
        String activityClassName;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so a state set on one thread is seen on another.
         */
        volatile PlaylistBuilderState state = PlaylistBuilderState.NEW;
        private volatile boolean cancelled;
        private final List<String[]> tracks = new ArrayList<>();

        Builder(final Context context) {
            this(null, context.getString(R.string.app_name));
        }

        Builder(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        // Replaces the tracks with those of the arrays
        final Builder setTracks(final String[] files, final String[] titles,
                                final String[] descriptions, final String[] types) {
            tracks.clear();
            return addTracks(files, titles, descriptions, types);
        }

        final Builder addTracks(final String[] files, final String[] titles,
                                final String[] descriptions, final String[] types) {
            // files sets the count. A shorter titles, descriptions or types array gives null for
            // the rest; extra entries are ignored.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[]{files[i], at(titles, i), at(descriptions, i), at(types, i)});
            }
            // Only a NEW builder moves to STARTED; any other state is kept.
            if (state == PlaylistBuilderState.NEW) state = PlaylistBuilderState.STARTED;
            return this;
        }

        private static String at(final String[] values, final int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        final void cancel() {
            cancelled = true;
        }

        final boolean isCancelled() {
            return cancelled;
        }

        /**
         * The list's id names the screen and folder it belongs to, so a list built again from
         * the same arrays is the same list (isSameAs).
         */
        final Playlist build() {
            state = PlaylistBuilderState.RUNNING;
            final Playlist playlist = new Playlist();
            // Each of path and source stands in for the other when only one is set.
            playlist.folder = path != null ? path : source;
            playlist.source = source != null ? source : path;
            // Example: activityClassName "Main" and path "/music" give the id "Main:/music".
            playlist.id = id != null ? id : activityClassName + ":" + playlist.folder;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (final String[] track : tracks) {
                // A cancel returns the tracks built so far, and state still ends FINISHED.
                if (cancelled) break;
                playlist.items.add(new AudioItem(track[0], track[1], track[2],
                        AudioItem.TrackType.fromString(track[3])));
            }
            state = PlaylistBuilderState.FINISHED;
            return playlist;
        }
    }

    /**
     * A playlist stored as JSON in the app's files, with the time it was saved.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState {NEW, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED}

        volatile PlaylistFileState state = PlaylistFileState.NEW;
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        final boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        // Throws FileNotFoundException when no such file was saved
        final void load(final Context context, final String fileName) throws IOException {
            state = PlaylistFileState.LOADING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                final byte[] buffer = new byte[8192];
                int count;
                // A cancel ends the read early; the partial bytes are dropped unparsed and state
                // stays CANCELLED.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (isCancelled()) return;
            try {
                json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // A file with no timestamp is refused like bad JSON.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = PlaylistFileState.ERROR;
                throw new IOException("Bad playlist file " + fileName, e);
            }
            state = PlaylistFileState.LOADED;
        }

        final void write(final DataOutputStream out) throws IOException {
            try {
                // Set before serializing, so the file's timestamp equals this field.
                timestamp = System.currentTimeMillis();
                final JSONObject data = playlist.toJson().put("timestamp", timestamp);
                // Plain UTF-8 with no length prefix; load reads the whole file as one JSON object.
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
