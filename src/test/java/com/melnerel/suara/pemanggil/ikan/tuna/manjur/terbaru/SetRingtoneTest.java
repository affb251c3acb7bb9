/*
 * Exercises setting a track as the ringtone, notification or alarm sound from the player screen's
 * long-press menu, under Robolectric. Each test calls start to decide, before the activity is
 * built, whether a stored playlist, the write-settings grant and the storage permission exist. It
 * then picks a menu group and track and answers any dialog. Finally it checks the system default,
 * the copied file and its media store row, the toasts, and the service's RINGTONE_SET and ERROR
 * broadcasts. The stored list mixes a shipped asset, a track served by a local HTTP server, a
 * stream and a missing asset, so one setup reaches the copy, download, refusal and failure paths.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix of the service's broadcast actions and extras; sent() and the error-message lookup
     * append their suffix to it.
     */
    private static final String SERVICE = "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.SetRingtoneService";
    private static final String FOLDER = "Audio292936/playlist_774133_671848_292936";
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Body served for the remote track; the notification check compares the saved file against it
     * byte for byte.
     */
    private static final byte[] REMOTE = {'R', 'I', 'F', 'F', 1, 2, 3};

    private AppHost host;
    private Audio292936 activity;
    private HttpServer server;

    @After
    public void stopServer() {
        // server is set only in tests that stored a playlist, hence the null check; stop(0) closes
        // it without a wait.
        if (server != null) server.stop(0);
    }

    // Stores a list of a shipped track, a remote track, a live stream and a missing asset
    private void storePlaylist() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote_call.wav", exchange -> {
            exchange.sendResponseHeaders(200, REMOTE.length);
            exchange.getResponseBody().write(REMOTE);
            exchange.close();
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        final Context context = host.app;
        final Playlist.Builder b = new Playlist.Builder(context);
        b.path = FOLDER;
        b.activityClassName = Audio292936.class.getName();
        // Titles come from the second array, the third holds four nulls, and the fourth marks
        // index 2 as a stream.
        b.setTracks(new String[]{"tuna_call_low.wav", base + "remote_call.wav", base + "live", "missing.wav"},
                new String[]{"Low", "Remote", "Live", "Missing"}, new String[4],
                new String[]{"audio", "audio", "stream", "audio"});
        // Written into the app's private files before the activity is built; tests that store it
        // see these titles, while the others see the default ones.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(
                "Audio292936_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(b.build()).write(out);
        }
    }

    private void start(final boolean stored, final boolean writeSettings, final boolean storage)
            throws Exception {
        // The host, the stored file, the write-settings mode and the storage grant are all in
        // place before the activity is built and settled.
        host = new AppHost();
        if (stored) storePlaylist();
        allowWriteSettings(writeSettings);
        if (storage) shadowOf(host.app).grantPermissions(STORAGE);
        activity = Robolectric.buildActivity(Audio292936.class).setup().get();
        host.settle();
    }

    // What the system's write-settings screen switches
    private void allowWriteSettings(final boolean allowed) {
        // The op is set for this app's own uid and package; MODE_ERRORED stands for the switch
        // being off.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    // A long-press menu choice: the group picks the sound, the item id is the track index
    private void choose(final int group, final int trackIndex) {
        final RoboMenuItem item = new RoboMenuItem(trackIndex);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private void click(final int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    private List<Intent> sent(final String action) {
        final List<Intent> sent = new ArrayList<>();
        for (final Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // Only an exact match on the full action counts, so other broadcasts are ignored.
            if ((SERVICE + action).equals(intent.getAction())) sent.add(intent);
        }
        return sent;
    }

    private byte[] asset(final String name) throws Exception {
        try (InputStream in = host.app.getAssets().open(FOLDER + "/" + name)) {
            // Sizes the buffer from available() and asserts that a single read filled it, so a
            // short read fails rather than comparing a partial copy.
            final byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    // The default of the type is a media store row of the track, flagged for the type, whose file
    // in the type's public folder holds the track
    private void assertDefault(final int type, final String directory, final String flag,
                               final String title, final byte[] track) throws Exception {
        // Reads the current system default for the type, then its media store row: path, title and
        // the type's flag column, which must read 1.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor c = host.app.getContentResolver().query(uri, new String[]{
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, flag}, null, null, null)) {
            c.moveToFirst();
            final File file = new File(c.getString(0));
            assertEquals(Environment.getExternalStoragePublicDirectory(directory), file.getParentFile());
            assertEquals(title, c.getString(1));
            assertEquals(1, c.getInt(2));
            assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void grantedChoicesCopyTrackAndMakeItTheDefault() throws Exception {
        start(true, true, true);
        // Groups 1, 2 and 3 set the ringtone, notification and alarm; the ids pick tracks 0, 1 and
        // 0.
        choose(1, 0);
        choose(2, 1);
        choose(3, 0);

        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, "Low", asset("tuna_call_low.wav"));
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Remote", REMOTE);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM, "Low", asset("tuna_call_low.wav"));
        // One RINGTONE_SET broadcast for each successful choice.
        assertEquals(3, sent(".RINGTONE_SET").size());
    }

    @Test
    public void withoutWriteSettingsConfirmOpensSystemScreenAndCancelDropsRequest() throws Exception {
        // No stored list, so default titles apply; write settings off, storage granted.
        start(false, false, true);
        choose(2, 1);
        // Confirming opens the system write-settings screen for this package with request code 50.
        click(DialogInterface.BUTTON_POSITIVE);
        final ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), screen.intent.getDataString());
        assertEquals(50, screen.requestCode);

        allowWriteSettings(true);
        // Returning RESULT_OK after the grant completes the held request for track 1.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        host.settle();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Tuna Caller 2", asset("tuna_call_mid.wav"));

        // Cancelled: a later return from the settings screen sets nothing
        allowWriteSettings(false);
        choose(3, 0);
        click(DialogInterface.BUTTON_NEGATIVE);
        allowWriteSettings(true);
        // A result with the same code after Cancel sets no alarm, and the broadcast count stays at
        // the one from above.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertEquals(1, sent(".RINGTONE_SET").size());
    }

    @Test
    public void withoutStorageRationaleOrRequestThenGrantSetsAndDenialDoesNot() throws Exception {
        start(false, true, false);
        // With the rationale flag on, choosing shows a dialog first, and its positive button
        // requests the permission.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        choose(1, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        // The request code matches the chosen group here and below: 1, then 3.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Delivering the granted result carries out the pending ringtone choice.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, "Tuna Caller 1", asset("tuna_call_low.wav"));

        // No rationale: the request comes at once; denied, nothing is set
        shadowOf(host.app).denyPermissions(STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        final android.app.Dialog rationale = ShadowDialog.getLatestDialog();
        choose(3, 2);
        // The latest dialog is unchanged, so no rationale was shown this time.
        assertEquals(rationale, ShadowDialog.getLatestDialog());
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertEquals(1, sent(".RINGTONE_SET").size());
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        start(true, true, true);
        // With storage removed, the choice is refused with a toast naming the sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, 0);
        assertEquals("Unable to set the notification sound: no external storage is mounted.",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Track 2 is the stream; index 9 is past the four stored tracks.
        choose(3, 2);
        assertEquals("Unable to set the alarm sound: a live stream can not be saved.",
                ShadowToast.getTextOfLatestToast());
        choose(2, 9);
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());

        // No phone radio: no ringtone choice in the menu, and none set from an older menu
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Builds track 0's long-press menu by hand; no item may belong to group 1, the ringtone
        // group.
        final ContextMenu menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, 0);
        for (int i = 0; i < menu.size(); i++) assertNotEquals(1, menu.getItem(i).getGroupId());
        // Group 1 sent anyway, as from a menu built earlier, is refused with a toast.
        choose(1, 0);
        assertEquals("This device has no phone radio, so it has no ringtone to set.",
                ShadowToast.getTextOfLatestToast());
        // Each refusal here is a toast only: neither RINGTONE_SET nor ERROR is broadcast.
        assertEquals(0, sent(".RINGTONE_SET").size() + sent(".ERROR").size());
    }

    @Test
    public void unreadableTrackBroadcastsError() throws Exception {
        start(true, true, true);
        // Track 3 names an asset that does not exist; the failure is broadcast once as ERROR, with
        // a message naming the title and sound type, and no default is set.
        choose(2, 3);
        assertEquals(1, sent(".ERROR").size());
        assertEquals("Unable to set Missing as the notification sound.",
                sent(".ERROR").get(0).getStringExtra(SERVICE + ".ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
