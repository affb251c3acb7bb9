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
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoredPlaylistTest {
    private static final String FILE = "Audio292936_playlist.json";
    private static final String MANAGER = Audio292936_PlaylistManager.class.getName();
    private static final long HOUR = 3600000L;
    private static final String[] TONES = {"tuna_call_low.wav", "tuna_call_mid.wav",
            "tuna_call_high.wav", "tuna_call_bright.wav"};

    // Stores a list of `size` shipped tones titled "Track i", saved `age` ms ago
    private static Playlist store(final Context c, final int size, final long age) throws Exception {
        final String[] files = new String[size], titles = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = TONES[i % 4];
            titles[i] = "Track " + i;
        }
        final Playlist.Builder b = new Playlist.Builder(c);
        b.path = "Audio292936/playlist_774133_671848_292936";
        b.activityClassName = Audio292936.class.getName();
        final Playlist p = b.setTracks(files, titles, titles, new String[size]).build();
        try (DataOutputStream out = new DataOutputStream(c.openFileOutput(FILE, 0))) {
            new Playlist.PlaylistFile(p).write(out);
        }
        setAge(c, age);
        return p;
    }

    private static void setAge(final Context c, final long age) throws Exception {
        final File file = c.getFileStreamPath(FILE);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8)).put("timestamp", System.currentTimeMillis() - age);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Playlist stored(final Context c) throws Exception {
        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(c, FILE);
        return new Playlist(file, c);
    }

    private static Intent intent(final AppHost host, final String action) {
        return new Intent(action, null, host.app, Audio292936_PlaylistManager.class);
    }

    private static Intent load(final AppHost host, final long maxAge) {
        return intent(host, Audio292936_PlaylistManager.ACTION_LOAD)
                .putExtra(Audio292936_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio292936_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    // The last word of the actions of the manager's intents that the host delivered
    private static String managerActions(final AppHost host) {
        final List<String> actions = new ArrayList<>();
        for (final Intent i : host.delivered) {
            if (MANAGER.equals(i.getComponent().getClassName())) {
                actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions.toString();
    }

    // The manager's broadcasts, as "LAST_WORD" or "LAST_WORD STATUS"
    private static String broadcasts(final AppHost host) {
        final List<String> sent = new ArrayList<>();
        for (final Intent i : shadowOf(host.app).getBroadcastIntents()) {
            final String action = i.getAction();
            if (!action.startsWith(Audio292936_PlaylistManager.BROADCAST_ERROR_ACTION
                    .replace("ERROR", ""))) continue;
            final String status = i.getStringExtra(Audio292936_PlaylistManager.EXTRA_STATUS);
            sent.add(action.substring(action.lastIndexOf('.') + 1)
                    + (status != null ? " " + status : ""));
        }
        shadowOf(host.app).clearBroadcastIntents();
        return sent.toString();
    }

    private static Playlist shown(final Audio292936 a) {
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static RecyclerView list(final Audio292936 a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private static MenuItem refreshItem(final Audio292936 a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /**
     * Starts an intent on a manager and runs `during` while its worker is in the middle of the
     * work: the write of the status file the work starts with waits for that file's lock, which
     * the test holds. Then lets the work end.
     */
    private static void midWork(final Audio292936_PlaylistManager m, final Intent work,
                                final Runnable during) throws InterruptedException {
        final Object disk = ReflectionHelpers.getField(m.getSharedPreferences(
                Audio292936_PlaylistManager.ACTION_LOAD.replace(".action.LOAD", ""), 0),
                "mWritingToDiskLock");
        try {
            synchronized (disk) {
                m.onStartCommand(work, 0, 1000);
                final long end = System.currentTimeMillis() + 10000;
                while (!Audio292936_PlaylistManager.isLoading(m)
                        && !Audio292936_PlaylistManager.isSaving(m)) {
                    assertTrue("worker started", System.currentTimeMillis() < end);
                    Thread.sleep(5);
                }
                during.run();
            }
        } finally {
            shadowOf((Looper) ReflectionHelpers.getField(m, "mServiceLooper")).idle();
        }
    }

    @Test
    public void firstStartExpandsTheShippedArraysAndStoresThem() throws Exception {
        final AppHost host = new AppHost();
        final Audio292936 a = Robolectric.buildActivity(Audio292936.class).setup().get();
        host.settle();

        assertEquals("[LOAD, EXPAND]", managerActions(host));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
                broadcasts(host));
        final Playlist shown = shown(a);
        assertEquals(4, shown.size());
        assertEquals("Tuna Caller 1", ((TextView) list(a).getChildAt(0)
                .findViewById(R.id.track_item_title)).getText().toString());
        final Playlist saved = stored(a);
        assertEquals(shown.items, saved.items);
        assertTrue(saved.isSameAs(shown));
    }

    @Test
    public void secondStartLoadsTheStoredListUnlessItIsADayOld() throws Exception {
        final AppHost host = new AppHost();
        store(host.app, 2, HOUR);
        host.app.getSharedPreferences(
                "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        final ActivityController<Audio292936> c = Robolectric.buildActivity(Audio292936.class).setup();
        host.settle();

        // Loaded, not expanded, and stored again with the modes of the preferences
        assertEquals("[LOAD, SAVE]", managerActions(host));
        final Playlist shown = shown(c.get());
        assertEquals("Track 1", shown.getItem(1).title);
        assertEquals(2, shown.size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, stored(host.app).shuffleMode);
        assertSame(shown, host.service(AudioService.class).getPlaylist());
        c.pause().stop().destroy();
        host.settle();

        setAge(host.app, 25 * HOUR);
        host.delivered.clear();
        broadcasts(host);
        final Audio292936 b = Robolectric.buildActivity(Audio292936.class).setup().get();
        host.settle();
        assertEquals("[LOAD, EXPAND]", managerActions(host));
        assertTrue(broadcasts(host).startsWith("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED"));
        assertEquals(4, shown(b).size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown(b).repeatMode);
    }

    @Test
    public void refreshShowsProgressRebuildsTheListAndTheTrackPlaysOn() {
        final AppHost host = new AppHost();
        final Audio292936 a = Robolectric.buildActivity(Audio292936.class).setup().get();
        host.settle();
        list(a).getChildAt(1).performClick();
        host.settle();
        final AudioService service = host.service(AudioService.class);
        final Playlist before = shown(a);
        final MenuItem refresh = refreshItem(a);

        a.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        final Playlist after = shown(a);
        assertNotSame(before, after);
        assertEquals(before.items, after.items);
        assertSame(after, service.getPlaylist());
        assertEquals(1, after.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("tuna_call_mid.wav", service.getCurrentItem().uri);

        // A refresh whose list was lost on the way ends in ERROR_EXPANDING, which ends the progress
        a.onOptionsItemSelected(refresh);
        Audio292936_PlaylistManager.setCurrentPlaylist(null);
        broadcasts(host);
        host.settle();
        assertEquals("[ERROR ERROR_EXPANDING]", broadcasts(host));
        assertFalse(refresh.isActionViewExpanded());
        assertSame(after, shown(a));
    }

    @Test
    public void leavingSavesListAndPositionAndRotationKeepsTheScreen() throws Exception {
        final AppHost host = new AppHost();
        store(host.app, 30, 0);
        final ActivityController<Audio292936> c = Robolectric.buildActivity(Audio292936.class).setup();
        host.settle();
        list(c.get()).getChildAt(2).performClick();
        ((LinearLayoutManager) list(c.get()).getLayoutManager()).scrollToPositionWithOffset(12, 0);
        host.settle();

        host.delivered.clear();
        c.pause().stop();
        host.settle();
        assertEquals("[SAVE]", managerActions(host));
        final SharedPreferences state = c.get().getPreferences(Context.MODE_PRIVATE);
        assertEquals(12, state.getInt("listIndex", -1));
        assertEquals("Playing", state.getString("playerState", null));
        assertEquals(2, state.getInt("currentTrack", -1));
        assertEquals(2, stored(host.app).getCurrentIndex());
        c.destroy();

        // Coming back
        final ActivityController<Audio292936> back = Robolectric.buildActivity(Audio292936.class).setup();
        host.settle();
        assertEquals(12, ((LinearLayoutManager) list(back.get()).getLayoutManager())
                .findFirstCompletelyVisibleItemPosition());

        // Rotation while track info shows and a refresh is running
        final RoboMenuItem info = new RoboMenuItem(2);
        info.setGroupId(6);
        back.get().onContextItemSelected(info);
        host.settle();
        back.get().onOptionsItemSelected(refreshItem(back.get()));
        midWork(host.service(Audio292936_PlaylistManager.class),
                shadowOf(host.app).getNextStartedService(), () -> {
                    back.recreate();
                    final Audio292936 turned = back.get();
                    assertEquals("Track 2", ((TextView) turned.findViewById(R.id.track_title))
                            .getText().toString());
                    assertTrue(refreshItem(turned).isActionViewExpanded());
                    assertTrue(turned.showingTrackInfo);
                    final Dialog dialog = ShadowDialog.getLatestDialog();
                    assertTrue(dialog.isShowing());
                    assertEquals("Track 2", ((TextView) dialog.findViewById(R.id.title_text))
                            .getText().toString());
                });
        host.settle();
        assertFalse(refreshItem(back.get()).isActionViewExpanded());
    }

    @Test
    public void managerAnswersIntentsWithItsStatus() throws Exception {
        final AppHost host = new AppHost();
        final Audio292936_PlaylistManager m = host.service(Audio292936_PlaylistManager.class);
        host.app.startService(intent(host, Audio292936_PlaylistManager.ACTION_LOAD));
        Audio292936_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(intent(host, Audio292936_PlaylistManager.ACTION_SAVE)
                .putExtra(Audio292936_PlaylistManager.EXTRA_FILENAME, FILE));
        host.settle();
        assertEquals("[ERROR ERROR_LOADING, ERROR ERROR_SAVING]", broadcasts(host));
        assertFalse(Audio292936_PlaylistManager.isLoading(m) || Audio292936_PlaylistManager.isSaving(m));

        // A CANCEL that comes while a load runs: the load reports CANCELLED_LOADING, no list
        store(host.app, 2, 0);
        midWork(m, load(host, HOUR), () -> {
            assertTrue(Audio292936_PlaylistManager.isLoading(m));
            assertFalse(Audio292936_PlaylistManager.isExpanding(m));
            assertFalse(Audio292936_PlaylistManager.isSaving(m));
            m.onStartCommand(intent(host, Audio292936_PlaylistManager.ACTION_CANCEL), 0, 1001);
        });
        host.settle();
        assertEquals("[ERROR CANCELLED_LOADING]", broadcasts(host));
    }

    @Test
    public void storedFileLoadsOnlyWhileYoungerThanTheMaxAge() throws Exception {
        final AppHost host = new AppHost();
        store(host.app, 2, 0);
        final long[][] ageAndMax = {{HOUR, 86400000L}, {25 * HOUR, 86400000L},
                {-HOUR, 86400000L}, {25 * HOUR, 0}};
        final List<String> results = new ArrayList<>();
        for (final long[] c : ageAndMax) {
            setAge(host.app, c[0]);
            host.app.startService(load(host, c[1]));
            host.settle();
            results.add(broadcasts(host));
        }
        assertEquals("[[PLAYLIST_LOADED], [PLAYLIST_NOT_LOADED STALE], "
                + "[PLAYLIST_NOT_LOADED STALE], [PLAYLIST_LOADED]]", results.toString());

        // A file that is no playlist
        Files.write(host.app.getFileStreamPath(FILE).toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        host.app.startService(load(host, 0));
        host.settle();
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", broadcasts(host));
    }

    @Test
    public void savedPlaylistReloadsEqual() throws Exception {
        final AppHost host = new AppHost();
        final Playlist.Builder b = new Playlist.Builder(host.app);
        b.path = "Audio292936/playlist_774133_671848_292936";
        b.activityClassName = Audio292936.class.getName();
        b.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        final Playlist p = b.setTracks(TONES, new String[]{"Low", "", "High"},
                new String[]{"Deep", null}, new String[]{"audio", "stream", "audio"}).build();
        p.getItem(0).artist = "Nelayan";
        p.getItem(0).year = "2019";
        p.shuffle();
        p.setCurrentIndex(2);
        Audio292936_PlaylistManager.setCurrentPlaylist(p);
        host.app.startService(intent(host, Audio292936_PlaylistManager.ACTION_SAVE)
                .putExtra(Audio292936_PlaylistManager.EXTRA_FILENAME, FILE));
        host.app.startService(load(host, HOUR));
        host.settle();

        final Playlist r = Audio292936_PlaylistManager.getCurrentPlaylist();
        assertNotSame(p, r);
        assertTrue(r.isSameAs(p));
        assertEquals(p.folder, r.folder);
        assertEquals(p.name, r.name);
        for (int i = 0; i < p.size(); i++) {
            final AudioItem x = p.getItem(i), y = r.getItem(i);
            assertEquals(x.uri + x.title + x.description + x.artist + x.album + x.year + x.type,
                    y.uri + y.title + y.description + y.artist + y.album + y.year + y.type);
        }
        assertEquals(p.size(), r.size());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, r.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, r.shuffleMode);
        assertEquals(p.shuffleOrder, r.shuffleOrder);
        assertEquals(2, r.getCurrentIndex());
    }

    @Test
    public void cancelWhileExpandingEndsCancelled() throws Exception {
        final AppHost host = new AppHost();
        final Audio292936_PlaylistManager m = host.service(Audio292936_PlaylistManager.class);
        final Playlist.Builder b = new Playlist.Builder(host.app);
        b.path = "Audio292936/playlist_774133_671848_292936";
        Audio292936_PlaylistManager.setCurrentPlaylist(b.build());
        final Intent expand = intent(host, Audio292936_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio292936_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio292936_track_files)
                .putExtra(Audio292936_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio292936_track_titles)
                .putExtra(Audio292936_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio292936_track_descriptions)
                .putExtra(Audio292936_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio292936_track_types);
        midWork(m, expand, () -> {
            assertTrue(Audio292936_PlaylistManager.isExpanding(m));
            m.onStartCommand(intent(host, Audio292936_PlaylistManager.ACTION_CANCEL), 0, 1001);
        });
        host.settle();
        assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts(host));
        assertFalse(Audio292936_PlaylistManager.isExpanding(m));
    }
}
