/*
 * Drives the player screen end to end under Robolectric: each test starts the activity, acts
 * through rows, buttons, menu items and the seek bar, then checks the audio service's state, the
 * sequence of state broadcasts, toasts, share intents and on-screen text. Every action helper
 * calls host.settle() before returning, so a test never reads state between an action and that
 * call. playFor also moves the main looper's clock, which lets timed work run: playback time, the
 * paused-time blink and track ends. The last test checks TimeFormatter on its own.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    /**
     * Kept so the shuffle test can pause, stop and destroy this activity before starting a second
     * one.
     */
    private ActivityController<Audio292936> controller;
    private Audio292936 activity;

    @Before
    public void launch() {
        // The host is made before the activity is built; setup() then runs the activity through
        // create, start and resume.
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio292936.class).setup();
        host.settle();
        activity = controller.get();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * getChildAt indexes the rows currently attached to the RecyclerView, which match list
     * positions only while the list sits unscrolled at the top.
     */
    private View row(final int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void click(final View view) {
        // performClick runs the view's own click listener, as a real tap would.
        view.performClick();
        host.settle();
    }

    private void click(final int id) {
        click(activity.findViewById(id));
    }

    private void menu(final int id) {
        // A bare menu item carrying only the id goes straight to onOptionsItemSelected, without
        // opening the toolbar menu.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    private void contextMenu(final int group, final int trackIndex) {
        // The item id carries the track index and the group picks the action, as in the long-press
        // menu.
        final RoboMenuItem item = new RoboMenuItem(trackIndex);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(final int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void playFor(final int milliseconds) {
        // idleFor moves the main looper's clock forward and runs each task that comes due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        host.settle();
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each call checks a new share;
        // if none was started, share is null and the next line throws.
        final Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Collects the STATE extra of each state broadcast in the order sent, so one play from stopped
     * yields [Preparing, Playing].
     */
    private List<String> states() {
        final List<String> states = new ArrayList<>();
        for (final Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().endsWith(".broadcast.STATE_CHANGED")) {
                states.add(intent.getStringExtra(
                        "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        // Row 1 is the second track, so the checks below also confirm that row 0 stays unmarked.
        click(row(1));

        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Tuna Caller 2", text(R.id.track_title));
        assertEquals("0:04", text(R.id.time_total));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        assertTrue(row(1).findViewById(R.id.track_item_state).getVisibility() == View.VISIBLE);
        assertFalse(row(0).findViewById(R.id.track_item_state).getVisibility() == View.VISIBLE);
    }

    @Test
    public void playerBarControlsPlayback() {
        click(row(0));
        // One second of playback lets the resume check below tell a resumed track (position at
        // least 1000) from one restarted at 0.
        playFor(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertTrue(shows(R.id.play));
        // The time blinks while paused
        playFor(500);
        // The blink phase at this moment is unknown, so the test only requires the visibility to
        // flip 500 ms later.
        final boolean shown = shows(R.id.time_current);
        playFor(500);
        assertEquals(!shown, shows(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertTrue("resumed, not restarted", service().getPosition() >= 1000);
        assertTrue(shows(R.id.time_current));

        click(R.id.next);
        assertEquals("Tuna Caller 2", service().getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tuna Caller 1", text(R.id.track_title));

        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 2500 ms shows as 0:02
        // because the formatter drops the part second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.settle();
        assertEquals(2500, service().getPosition());
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shows(R.id.play));
        assertEquals("", text(R.id.track_title));

        // While the service holds another screen's list, next only moves this list's selection
        final Playlist.Builder other = new Playlist.Builder("other", "other");
        other.setTracks(new String[]{"x.wav"}, null, null, null);
        // The service gets a one-track list of its own; next then moves this screen's selection
        // from row 0 to row 1 without starting it.
        service().setPlaylist(other.build());
        click(R.id.next);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertTrue(row(1).findViewById(R.id.track_item_state).getVisibility() == View.VISIBLE);
    }

    @Test
    public void shuffleAndRepeatModesAreSetShownKeptAndFollowed() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Three taps cycle the repeat mode through one track, all tracks and back to off.
        final String[] toasts = {"Repeating the current track", "Repeating all tracks",
                "Repeat is off"};
        for (final String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // onPrepareOptionsMenu is called by hand before the check states are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // At a track's end: ONE_TRACK plays it again, ALL_TRACKS wraps, OFF stops after the last
        menu(R.id.shuffle_mode_off);
        click(row(3));
        // The extra 100 ms carries the clock past the track's end; repeat single is still set, so
        // row 3 starts again.
        playFor(AppHost.TRACK_DURATION_MS + 100);
        assertEquals(3, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
        menu(R.id.repeat_mode_all);
        playFor(AppHost.TRACK_DURATION_MS + 100);
        // Row 3 is the last row, so ALL_TRACKS wraps to the first track.
        assertEquals("Tuna Caller 1", service().getNowPlayingText());
        click(row(3));
        menu(R.id.repeat_mode_off);
        playFor(AppHost.TRACK_DURATION_MS + 100);
        // With OFF, the end of the last track stops playback instead of wrapping.
        assertTrue(service().isStopped());

        // A restart keeps the modes
        controller.pause().stop().destroy();
        // A fresh host and activity after the first is destroyed; the expected modes are the last
        // ones chosen above, repeat off and sequential.
        final AppHost restarted = new AppHost();
        Robolectric.buildActivity(Audio292936.class).setup();
        restarted.settle();
        assertEquals(Playlist.RepeatMode.OFF, restarted.service(AudioService.class).getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL,
                restarted.service(AudioService.class).getShuffleMode());
    }

    @Test
    public void shareSendsWhatIsPlayingOrSelectedOrTheAppName() {
        // Nothing has been played or selected yet, so the share text falls back to the app's name.
        menu(R.id.share);
        assertEquals("Listening to Suara Pemanggil Ikan Tuna Manjur Terbaru", sharedText());

        click(row(0));
        menu(R.id.share);
        assertEquals("Listening to Tuna Caller 1", sharedText());

        click(row(2));
        menu(R.id.stop);
        menu(R.id.share);
        // After stop, the selected row's title is still what gets shared.
        assertEquals("Listening to Tuna Caller 3", sharedText());

        final AudioItem item = service().getPlaylist().getItem(1);
        // The service's own item is changed in place; context group 4 on track 1 then shares its
        // artist and year in parentheses.
        item.artist = "Nelayan";
        item.year = "2024";
        contextMenu(4, 1);
        assertEquals("Listening to Tuna Caller 2 (Nelayan, 2024)", sharedText());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatFailsToPrepareIsReportedAndCounted() {
        // The asset name points at nothing, so preparing fails: the service counts one error, ends
        // stopped, and the title shows the failure.
        service().getPlaylist().getItem(0).uri = "missing.wav";
        click(row(0));

        assertEquals(1, service().errorCount);
        assertTrue(service().isStopped());
        assertEquals("Unable to play Tuna Caller 1", text(R.id.track_title));
    }

    @Test
    public void timeFormatterShowsMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65 999 ms is 65 s once the part second is dropped, giving 1:05; 3 725 000 ms is 3725 s,
        // which is 1 h 2 min 5 s.
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("1:02:05", TimeFormatter.format(3_725_000));
    }
}
