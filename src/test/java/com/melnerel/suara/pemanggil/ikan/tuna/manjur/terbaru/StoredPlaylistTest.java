/*
 * Robolectric tests for how the playlist activity and its playlist manager service store, load,
 * refresh and cancel the playlist file. Helpers write a playlist file directly, then rewrite its
 * JSON timestamp to fake its age. They read the file back and turn the manager's broadcasts into
 * short strings, so a test can compare the order of events. Each test builds an AppHost, drives
 * the activity or sends intents, and calls host.settle() to run pending work before checking
 * broadcasts, views, preferences and the file on disk. midWork freezes a manager job part way
 * through so a test can cancel it or recreate the activity at that moment.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoredPlaylistTest {
    /**
     * File name in the app's private files directory; the intents built below pass it to the
     * manager as EXTRA_FILENAME.
     */
    private static final String FILE = "Audio292936_playlist.json";
    /**
     * DAY is 24 * 3,600,000 = 86,400,000 ms; the tests place ages just under or over it.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    // Stores `size` shipped tones titled "Track i", saved `age` ms ago
    private static void store(final Context c, final int size, final long age) throws Exception {
        // Every entry points at the same shipped asset. Titles are also passed as descriptions,
        // and the type array is left all null.
        final String[] files = new String[size], titles = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "tuna_call_mid.wav";
            titles[i] = "Track " + i;
        }
        final Playlist.Builder b = new Playlist.Builder(c);
        b.path = "Audio292936/playlist_774133_671848_292936";
        b.activityClassName = Audio292936.class.getName();
        // Try-with-resources closes the stream, so the whole file is on disk before setAge reads
        // it back.
        try (DataOutputStream out = new DataOutputStream(c.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(b.setTracks(files, titles, titles, new String[size]).build())
                    .write(out);
        }
        setAge(c, age);
    }

    private static void setAge(final Context c, final long age) throws Exception {
        // Whatever PlaylistFile.write stored is kept; only the "timestamp" key is replaced.
        final java.nio.file.Path file = c.getFileStreamPath(FILE).toPath();
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file),
                StandardCharsets.UTF_8)).put("timestamp", System.currentTimeMillis() - age);
        Files.write(file, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the file straight from disk, so checks see what was saved rather than what the manager
     * holds in memory.
     */
    private static Playlist stored(final Context c) throws Exception {
        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(c, FILE);
        return new Playlist(file, c);
    }

    private static Intent intent(final AppHost host, final String action) {
        // The intent names the manager class explicitly, so startService reaches that service.
        return new Intent(action, null, host.app, Audio292936_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, FILE);
    }

    private static Intent load(final AppHost host, final long maxAge) {
        // A max age of 0 loads the file whatever its age, as the last case of
        // savedListReloadsEqualWhileYoungerThanTheMaxAge shows.
        return intent(host, ACTION_LOAD).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    // The manager's broadcasts since the last call: last word of each, and its status
    private static String broadcasts(final AppHost host) {
        final List<String> sent = new ArrayList<>();
        for (final Intent i : shadowOf(host.app).getBroadcastIntents()) {
            final String action = i.getAction(), status = i.getStringExtra(EXTRA_STATUS);
            // Only the manager's own actions count. An action ending in ".PLAYLIST_NOT_LOADED"
            // with status "STALE" becomes "PLAYLIST_NOT_LOADED STALE".
            if (action.contains("PlaylistManager.")) {
                sent.add(action.substring(action.lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        }
        // Tests call this and ignore the result just to drop older broadcasts before the step they
        // check.
        shadowOf(host.app).clearBroadcastIntents();
        return sent.toString();
    }

    // All that a stored list keeps, as text
    private static String describe(final Playlist p) {
        // Fields are joined with no separators; two lists count as equal here when these strings
        // match, shuffle order and current index included.
        final StringBuilder s = new StringBuilder(p.id + p.folder + p.name + p.repeatMode
                + p.shuffleMode + p.shuffleOrder + p.getCurrentIndex());
        for (final AudioItem i : p.items) {
            s.append('|').append(i.uri + i.title + i.description + i.artist + i.album + i.year + i.type);
        }
        return s.toString();
    }

    private static ActivityController<Audio292936> start(final AppHost host) {
        // setup() takes the activity through create, start and resume; settle() then lets the
        // manager finish the load or expand it started.
        final ActivityController<Audio292936> c = Robolectric.buildActivity(Audio292936.class).setup();
        host.settle();
        return c;
    }

    private static RecyclerView list(final Audio292936 a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private static Playlist shown(final Audio292936 a) {
        // The playlist object the adapter displays, compared by identity with the service's list
        // in later tests.
        return ((PlaylistAdapter) list(a).getAdapter()).playlist;
    }

    private static MenuItem refreshItem(final Audio292936 a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static String text(final View v, final int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // Runs `during` while a manager's worker is mid-work: the test holds the status file's
    // lock, so the worker waits in writing the status its work starts with
    private static void midWork(final Audio292936_PlaylistManager m, final Intent work,
                                final Runnable during) throws InterruptedException {
        // The preferences name is ACTION_LOAD with ".action.LOAD" removed. mWritingToDiskLock is a
        // private field of the platform SharedPreferences implementation, and holding it blocks
        // that file's disk writes.
        final Object disk = ReflectionHelpers.getField(m.getSharedPreferences(
                ACTION_LOAD.replace(".action.LOAD", ""), Context.MODE_PRIVATE), "mWritingToDiskLock");
        try {
            synchronized (disk) {
                // The intent goes straight to onStartCommand with start id 1000, so the job starts
                // on this manager while the lock is held.
                m.onStartCommand(work, 0, 1000);
                // Polls for up to 10 s until the job reports loading or saving; the assertion
                // fails the test if it never does.
                final long end = System.currentTimeMillis() + 10000;
                while (!isLoading(m) && !isSaving(m)) {
                    assertTrue(System.currentTimeMillis() < end);
                    Thread.sleep(5);
                }
                // Still inside the lock, so the worker stays blocked while `during` checks state
                // or sends more commands.
                during.run();
            }
        } finally {
            // Idles the service's private looper, even after a failed assertion, so messages the
            // worker posted are handled before the test goes on.
            shadowOf((Looper) ReflectionHelpers.getField(m, "mServiceLooper")).idle();
        }
    }

    @Test
    public void firstStartExpandsTheShippedArraysAndStoresThem() throws Exception {
        final AppHost host = new AppHost();
        final Audio292936 a = start(host).get();

        // With no stored file the manager reports NOT_FOUND, builds the list from the shipped
        // arrays, then saves it.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
                broadcasts(host));
        assertEquals("Tuna Caller 1", text(list(a).getChildAt(0), R.id.track_item_title));
        // The displayed list and the file just written must match field for field.
        assertEquals(describe(shown(a)), describe(stored(a)));
    }

    @Test
    public void secondStartLoadsTheStoredListUnlessItIsADayOld() throws Exception {
        final AppHost host = new AppHost();
        // Two tracks saved an hour ago; the activity's start-up load accepts that age but not DAY
        // + HOUR, as this test shows.
        store(host.app, 2, HOUR);
        // Modes are written to the preferences file named after the package plus ".AudioActivity";
        // the loaded list must take them over.
        host.app.getSharedPreferences(R.class.getPackage().getName() + ".AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        final ActivityController<Audio292936> c = start(host);

        // Loaded, not expanded, and stored again with the modes of the preferences
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts(host));
        final Playlist shown = shown(c.get());
        assertEquals(2, shown.size());
        assertEquals("Track 1", text(list(c.get()).getChildAt(1), R.id.track_item_title));
        assertEquals("ALL_TRACKS SHUFFLE", shown.repeatMode + " " + shown.shuffleMode);
        // The first activity is torn down and its work settled before the file is aged, so the
        // second start is a fresh load.
        c.pause().stop().destroy();
        host.settle();

        setAge(host.app, DAY + HOUR);
        broadcasts(host);
        final Audio292936 b = start(host).get();
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
                broadcasts(host));
        // The stale file is ignored and the shipped arrays give 4 tracks, not the 2 stored ones.
        assertEquals(4, shown(b).size());
    }

    @Test
    public void refreshShowsProgressRebuildsTheListAndTheTrackPlaysOn() {
        final AppHost host = new AppHost();
        final Audio292936 a = start(host).get();
        // Clicking the second row starts playback of index 1, which the refreshed list must keep.
        list(a).getChildAt(1).performClick();
        host.settle();
        final AudioService service = host.service(AudioService.class);
        final Playlist before = shown(a);
        final MenuItem refresh = refreshItem(a);

        a.onOptionsItemSelected(refresh);
        // The expanded action view shows the refresh is in progress until the manager answers.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        final Playlist after = shown(a);
        assertNotSame(before, after);
        // The rebuilt list is a new object, handed to the playing service and shown by the
        // adapter.
        assertSame(after, service.getPlaylist());
        assertEquals(1, after.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("tuna_call_mid.wav", service.getCurrentItem().uri);

        // A refresh whose list was lost on the way: ERROR_EXPANDING ends the progress too
        a.onOptionsItemSelected(refresh);
        // Clearing the current list after the refresh was requested but before the manager runs
        // makes the expand fail.
        setCurrentPlaylist(null);
        broadcasts(host);
        host.settle();
        assertEquals("[ERROR ERROR_EXPANDING]", broadcasts(host));
        assertFalse(refresh.isActionViewExpanded());
        // A failed refresh leaves the previous list on screen.
        assertSame(after, shown(a));
    }

    @Test
    public void leavingSavesListAndPositionAndRotationKeepsTheScreen() throws Exception {
        final AppHost host = new AppHost();
        // Thirty tracks saved with age 0, so the row at position 12 can be scrolled to the top.
        store(host.app, 30, 0);
        final ActivityController<Audio292936> c = start(host);
        list(c.get()).getChildAt(2).performClick();
        ((LinearLayoutManager) list(c.get()).getLayoutManager()).scrollToPositionWithOffset(12, 0);
        host.settle();

        broadcasts(host);
        // Pause and stop alone trigger a save; destroy is not needed for it.
        c.pause().stop();
        host.settle();
        assertEquals("[PLAYLIST_SAVED]", broadcasts(host));
        final SharedPreferences state = c.get().getPreferences(Context.MODE_PRIVATE);
        // The activity's own preferences keep the scroll position, player state and current track.
        assertEquals("12 Playing 2", state.getInt("listIndex", -1) + " "
                + state.getString("playerState", null) + " " + state.getInt("currentTrack", -1));
        assertEquals(2, stored(host.app).getCurrentIndex());
        c.destroy();

        // Coming back
        final ActivityController<Audio292936> back = start(host);
        // After a new start the list is scrolled back to the saved row 12.
        assertEquals(12, ((LinearLayoutManager) list(back.get()).getLayoutManager())
                .findFirstCompletelyVisibleItemPosition());

        // Rotation while track info shows and a refresh is running
        final RoboMenuItem info = new RoboMenuItem(2);
        info.setGroupId(6);
        back.get().onContextItemSelected(info);
        host.settle();
        back.get().onOptionsItemSelected(refreshItem(back.get()));
        // The refresh intent the activity just started is handed to midWork, so the activity is
        // recreated while the manager's job is blocked.
        midWork(host.service(Audio292936_PlaylistManager.class),
                shadowOf(host.app).getNextStartedService(), () -> {
                    back.recreate();
                    final Audio292936 turned = back.get();
                    assertEquals("Track 2", text(turned.getWindow().getDecorView(), R.id.track_title));
                    assertTrue(refreshItem(turned).isActionViewExpanded());
                    assertTrue(turned.showingTrackInfo);
                    final Dialog dialog = ShadowDialog.getLatestDialog();
                    assertTrue(dialog.isShowing());
                    assertEquals("Track 2", text(dialog.getWindow().getDecorView(), R.id.title_text));
                });
        host.settle();
        // Once the job finishes, the recreated activity collapses its progress view.
        assertFalse(refreshItem(back.get()).isActionViewExpanded());
    }

    @Test
    public void managerAnswersIntentsWithItsStatus() throws Exception {
        final AppHost host = new AppHost();
        final Audio292936 a = start(host).get();
        broadcasts(host);
        final Audio292936_PlaylistManager m = host.service(Audio292936_PlaylistManager.class);
        // A load with no file name and a save with no current list are both queued before settle,
        // and each answers with its own ERROR status.
        host.app.startService(intent(host, ACTION_LOAD).putExtra(EXTRA_FILENAME, (String) null));
        setCurrentPlaylist(null);
        host.app.startService(intent(host, ACTION_SAVE));
        host.settle();
        assertEquals("[ERROR ERROR_LOADING, ERROR ERROR_SAVING]", broadcasts(host));
        assertFalse(isLoading(m) || isSaving(m));

        // A CANCEL while a load runs: CANCELLED_LOADING, no list
        store(host.app, 2, 0);
        midWork(m, load(host, HOUR), () -> {
            assertTrue(isLoading(m));
            assertFalse(isExpanding(m) || isSaving(m));
            // CANCEL arrives with its own start id while the load is still blocked on the lock.
            m.onStartCommand(intent(host, ACTION_CANCEL), 0, 1001);
        });
        host.settle();
        assertEquals("[ERROR CANCELLED_LOADING]", broadcasts(host));

        // The cancelled manager stopped itself; a new one runs a Refresh, and a CANCEL comes
        final Audio292936_PlaylistManager next =
                Robolectric.buildService(Audio292936_PlaylistManager.class).create().get();
        a.onOptionsItemSelected(refreshItem(a));
        // The refresh intent is run by the newly created manager, not by the one that stopped
        // itself.
        midWork(next, shadowOf(host.app).getNextStartedService(), () -> {
            assertTrue(isExpanding(next));
            next.onStartCommand(intent(host, ACTION_CANCEL), 0, 1001);
        });
        host.settle();
        assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts(host));
    }

    @Test
    public void savedListReloadsEqualWhileYoungerThanTheMaxAge() throws Exception {
        final AppHost host = new AppHost();
        final Playlist.Builder b = new Playlist.Builder(host.app);
        b.path = "tones";
        b.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The arrays differ in length: three files and titles, one description and two types. The
        // second title is empty and the second file is an http URL.
        final Playlist p = b.setTracks(new String[]{"a.wav", "http://h/b.mp3", "c.wav"},
                new String[]{"A", "", "C"}, new String[]{"Deep"}, new String[]{"audio", "stream"})
                .build();
        // The artist is set after build(), so the save must keep a field that setTracks does not
        // fill.
        p.getItem(0).artist = "Nelayan";
        p.shuffle();
        p.setCurrentIndex(2);
        // The manager saves whatever list is current, and the loop below compares the reloaded
        // list with this one.
        setCurrentPlaylist(p);
        host.app.startService(intent(host, ACTION_SAVE));
        host.settle();
        broadcasts(host);

        // Age and max age: fresh, stale, saved in the future, stale with the check off
        final long[][] cases = {{HOUR, DAY}, {DAY + HOUR, DAY}, {-HOUR, DAY}, {DAY + HOUR, 0}};
        final List<String> results = new ArrayList<>();
        for (final long[] c : cases) {
            setAge(host.app, c[0]);
            host.app.startService(load(host, c[1]));
            host.settle();
            results.add(broadcasts(host));
        }
        assertEquals("[[PLAYLIST_LOADED], [PLAYLIST_NOT_LOADED STALE], "
                + "[PLAYLIST_NOT_LOADED STALE], [PLAYLIST_LOADED]]", results.toString());
        // Loading installs a new Playlist object whose every described field equals the saved one.
        assertNotSame(p, getCurrentPlaylist());
        assertEquals(describe(p), describe(getCurrentPlaylist()));

        // A file that holds no playlist
        Files.write(host.app.getFileStreamPath(FILE).toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        host.app.startService(load(host, 0));
        host.settle();
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", broadcasts(host));
    }
}
