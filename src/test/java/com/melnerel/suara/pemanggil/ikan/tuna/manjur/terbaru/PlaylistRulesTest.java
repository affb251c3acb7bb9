/*
 * Checks Playlist's index rules without any UI: which index next and previous return at the end
 * and the start of the list under each repeat mode, how a one-track list ends, and that shuffle
 * walks its stored order. A returned -1 means playback ends there.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Builds a list of size placeholder tracks with the given repeat mode and makes the last track
     * current, so next starts from the end of the list.
     */
    private static Playlist playlist(final int size, final Playlist.RepeatMode repeatMode) {
        final String[] files = new String[size];
        for (int i = 0; i < size; i++) files[i] = "track" + i + ".wav";
        final Playlist.Builder builder = new Playlist.Builder("id", "name");
        builder.repeatMode = repeatMode;
        final Playlist playlist = builder.setTracks(files, null, null, null).build();
        playlist.setCurrentIndex(size - 1);
        return playlist;
    }

    @Test
    public void trackEndFollowsTheRepeatModeAtTheEndOfTheList() {
        final Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // With OFF the end yields -1 and leaves the current index at 2, so previous still steps
        // back to 1.
        assertEquals(-1, off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());
        assertEquals(1, off.previous());

        final Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(0, all.next(Playlist.AdvanceReason.TRACK_ENDED));
        // After the wrap the current index is 0, and previous wraps back to the last index, 2.
        assertEquals(2, all.previous());

        final Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        assertEquals(2, one.next(Playlist.AdvanceReason.TRACK_ENDED));
        // Pressing next still moves on, wrapping like ALL_TRACKS
        assertEquals(0, one.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void previousStopsAtTheFirstTrackWithRepeatOff() {
        final Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(0);
        assertEquals(0, off.previous());
        // No current track yet: next starts at the first
        off.setCurrentIndex(-1);
        assertEquals(0, off.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void aSingleTrackListRepeatsOrEnds() {
        assertEquals(0, playlist(1, Playlist.RepeatMode.ALL_TRACKS)
                .next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(-1, playlist(1, Playlist.RepeatMode.OFF)
                .next(Playlist.AdvanceReason.TRACK_ENDED));
    }

    @Test
    public void shuffleFollowsTheShuffleOrderThroughEveryTrack() {
        final Playlist shuffled = playlist(5, Playlist.RepeatMode.OFF);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffleOrder = new ArrayList<>(Arrays.asList(3, 0, 4, 1, 2));
        // Current is 3, the first entry of the order, so track ends walk the remaining entries 0,
        // 4, 1, 2 and then return -1 under OFF; previous from 2 returns 1, the entry before it in
        // the order.
        shuffled.setCurrentIndex(3);
        final List<Integer> played = new ArrayList<>();
        int index;
        while ((index = shuffled.next(Playlist.AdvanceReason.TRACK_ENDED)) != -1) {
            played.add(index);
        }
        assertEquals(Arrays.asList(0, 4, 1, 2), played);
        assertEquals(1, shuffled.previous());

        // Sorting the new order checks that it is still a permutation of 0 to 4, with nothing lost
        // or doubled.
        shuffled.shuffle();
        final List<Integer> order = new ArrayList<>(shuffled.shuffleOrder);
        order.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), order);
    }
}
