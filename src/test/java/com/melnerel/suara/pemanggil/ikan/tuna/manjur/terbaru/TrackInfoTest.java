/*
 * Robolectric tests for the track info dialog and the background tasks behind it. They cover tags
 * of shipped assets and remote files through Robolectric's metadata retriever, and the status page
 * of a live stream served by a loopback HttpServer. A playlist file is written before launch, so
 * the activity starts with the chosen tracks. trackInfo then picks a track from the context menu,
 * host.settle() runs the tasks, and each test inspects the latest dialog. Tests change the
 * server's `status` and `page` between requests and read `hits` to see whether a page was fetched
 * at all.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Serves as the playlist folder and as the asset directory the tests open descriptors from.
     */
    private static final String FOLDER = "Audio292936/playlist_774133_671848_292936";

    /**
     * The handler runs on the server's own thread, so the fields the tests change are volatile or
     * atomic.
     */
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private volatile int status = 200;
    private volatile String page = "";

    @After
    public void stopServer() {
        // Stopping with delay 0 frees the port at the end of each test.
        if (server != null) server.stop(0);
    }

    // Serves `page` with `status` for every path, counting requests
    private String serve() throws IOException {
        // Port 0 takes any free port on the loopback address; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // With an empty page the length is 0, which HttpServer treats as a chunked body of any
            // length; an empty body is still written.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        final InetSocketAddress address = server.getAddress();
        // No trailing slash, so callers append paths such as "/live".
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    // Stores a playlist the activity loads at start, then starts the activity
    private static Audio292936 launch(final AppHost host, final String[] files,
                                      final String[] titles, final String[] descriptions,
                                      final String[] types) throws IOException {
        final Context context = host.app;
        final Playlist.Builder b = new Playlist.Builder(context);
        b.path = FOLDER;
        b.activityClassName = Audio292936.class.getName();
        b.setTracks(files, titles, descriptions, types);
        // Same file name the activity loads at start; the file is written just before launch, so
        // its age is near zero.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(
                "Audio292936_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(b.build()).write(out);
        }
        final Audio292936 a = Robolectric.buildActivity(Audio292936.class).setup().get();
        host.settle();
        return a;
    }

    // Long-press menu, Track info, on one track
    private static Dialog trackInfo(final Audio292936 a, final int index) {
        // The item id is the track index; group 6 selects the track info action.
        final RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        a.onContextItemSelected(item);
        return ShadowDialog.getLatestDialog();
    }

    // The text of a section, or null when the section (heading and text) is hidden
    private static String shown(final Dialog d, final int headingId, final int textId) {
        final TextView text = d.findViewById(textId);
        // A heading and its text must always share visibility; the assertion checks that for every
        // section read.
        assertEquals(text.getVisibility(), d.findViewById(headingId).getVisibility());
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static String title(final Dialog d) {
        return ((TextView) d.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void assetTrackShowsItsTags() throws IOException {
        final AppHost host = new AppHost();
        // The decoder knows an asset by its place in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        final Audio292936 a = launch(host, new String[]{"tuna_call_low.wav", "gone.wav"},
                new String[]{"Low", ""}, new String[]{"Deep water", "Lost"},
                new String[]{"audio", "audio"});
        // Metadata is registered under the asset's descriptor, offset and length rather than its
        // name.
        final AssetFileDescriptor afd = a.getAssets().openFd(FOLDER + "/tuna_call_low.wav");
        final DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nelayan");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        // Cancelling the wait stops the task; no info dialog follows
        final Dialog wait = trackInfo(a, 0);
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        final MetadataTask task = a.trackInfoTask;
        wait.cancel();
        host.settle();
        assertTrue(task.isCancelled());
        // The wait dialog is still the latest one, so a cancelled task shows no info dialog.
        assertSame(wait, ShadowDialog.getLatestDialog());

        trackInfo(a, 0);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Low", title(info));
        assertEquals("Nelayan", shown(info, R.id.artist_heading, R.id.artist_text));
        // No album was registered, so that section stays hidden; an audio track never shows the
        // stream status section.
        assertNull(shown(info, R.id.album_heading, R.id.album_text));
        assertEquals("2019", shown(info, R.id.year_heading, R.id.year_text));
        assertNull(shown(info, R.id.shoutcast_heading, R.id.shoutcast_text));
        assertEquals("Deep water", shown(info, R.id.description_heading, R.id.description_text));

        // An asset that cannot be opened: title (or its placeholder) and description only
        trackInfo(a, 1);
        host.settle();
        info = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.track_has_no_title), title(info));
        assertNull(shown(info, R.id.artist_heading, R.id.artist_text));
        assertEquals("Lost", shown(info, R.id.description_heading, R.id.description_text));

        // The wait dialog with no item pending only says the info is unavailable
        a.showDialog(3);
        host.settle();
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void remoteTrackShowsItsTagsOrFallsBack() throws IOException {
        final AppHost host = new AppHost();
        final String base = serve();
        // Remote tags are registered by URL string; the broken URL makes the retriever throw.
        ShadowMediaMetadataRetriever.addMetadata(base + "/tagged.mp3",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Laut Dalam");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/broken.mp3"),
                new IllegalArgumentException("setDataSource failed"));
        final Audio292936 a = launch(host, new String[]{base + "/tagged.mp3", base + "/broken.mp3"},
                new String[]{"Tagged", "Broken"}, new String[]{"Has tags", "No tags"},
                new String[]{"audio", "audio"});

        trackInfo(a, 0);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tagged", title(info));
        assertEquals("Laut Dalam", shown(info, R.id.album_heading, R.id.album_text));
        assertNull(shown(info, R.id.artist_heading, R.id.artist_text));

        trackInfo(a, 1);
        host.settle();
        info = ShadowDialog.getLatestDialog();
        // A retriever failure still shows the dialog with the title and description from the
        // playlist.
        assertTrue(info.isShowing());
        assertEquals("Broken", title(info));
        assertNull(shown(info, R.id.album_heading, R.id.album_text));
        assertEquals("No tags", shown(info, R.id.description_heading, R.id.description_text));
    }

    @Test
    public void liveStreamShowsServerStatusAndRemembersBadPage() throws IOException {
        final AppHost host = new AppHost();
        final String base = serve();
        // Fields in order, as statusPageParsing shows: current 3, online 1, peak 5, max 32, unique
        // 2, bitrate 128. The title keeps its own comma.
        page = "<html><body>3,1,5,32,2,128,Tuna Live, Part 2</body></html>";
        final Audio292936 a = launch(host, new String[]{base + "/live", base + "/other"},
                new String[]{"Radio", "Other"}, new String[]{"Sea radio", "Other radio"},
                new String[]{"stream", "stream"});

        trackInfo(a, 0);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        final String nl = System.getProperty("line.separator");
        // The song title from the status page follows the track title after two line separators.
        assertEquals("Radio" + nl + nl + "Tuna Live, Part 2", title(info));
        // The current listeners line takes both the current (3) and unique (2) counts.
        assertEquals(a.getString(R.string.metadata_status_online) + nl
                        + a.getString(R.string.metadata_current_listeners, 3, 2) + nl
                        + a.getString(R.string.metadata_peak_listeners, 5) + nl
                        + a.getString(R.string.metadata_max_listeners, 32) + nl
                        + a.getString(R.string.metadata_bitrate, 128),
                shown(info, R.id.shoutcast_heading, R.id.shoutcast_text));

        // A failed page is remembered for that stream, which is then shown without its status
        status = 404;
        hits.set(0);
        // The same failing stream is asked twice, but only one request reaches the server.
        for (int i = 0; i < 2; i++) {
            trackInfo(a, 1);
            host.settle();
            info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("Other", title(info));
            assertNull(shown(info, R.id.shoutcast_heading, R.id.shoutcast_text));
            assertEquals("Other radio", shown(info, R.id.description_heading, R.id.description_text));
        }
        // The failed stream URL is kept in lastHtml, which is what lets the second request skip
        // the fetch.
        assertEquals(base + "/other", a.lastHtml);
        assertEquals(1, hits.get());
    }

    // Runs the status task on a stream of the loopback server; returns {result code, source}
    private List<Object> status(final AppHost host, final String stream) {
        // On a good page the source comes first; the failure cases below expect the result code
        // first, then an empty source.
        final List<Object> answers = new ArrayList<>();
        new OnlineMetadataTask(new MediaDownloader.DownloadListener() {
            @Override
            public void onItemResolved(final MediaSource source) {
                answers.add(source);
            }

            @Override
            public void onFileResult(final String uri, final int resultCode) {
                assertEquals(stream, uri);
                answers.add(resultCode);
            }
        }).execute(stream);
        host.settle();
        return answers;
    }

    @Test
    public void statusPageParsing() throws IOException {
        final AppHost host = new AppHost();
        // The server answers any path, so the stream path only has to reach it.
        final String stream = serve() + "/stream/live.mp3";

        // Upper-case tags and markup before the body still leave the comma fields readable.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,0,40,100,9,64,Ikan, Tuna, Cakalang</body></html>";
        final MediaSource s = (MediaSource) status(host, stream).get(0);
        // Fields map to current listeners 12, online 0, peak 40, max 100, unique 9 and bitrate 64;
        // everything after the sixth comma is the title.
        assertEquals("12 0 9 40 100 64 Ikan, Tuna, Cakalang", s.currentListeners + " " + s.online
                + " " + s.uniqueListeners + " " + s.peakListeners + " " + s.maxListeners + " "
                + s.bitrate + " " + s.getPageTitle());

        final List<Object> empty = new ArrayList<>();
        empty.add(MediaDownloader.RESULT_BAD_PAGE);
        empty.add(MediaSource.empty());
        // Only three fields is a bad page.
        page = "<body>12,1,40</body>";
        assertEquals(empty, status(host, stream));
        // Seven fields that are not numbers are also a bad page.
        page = "<body>Server is down, try,again,later,please,now,ok</body>";
        assertEquals(empty, status(host, stream));

        // A 500 answer counts as no page at all, not a bad one.
        status = 500;
        empty.set(0, MediaDownloader.RESULT_NO_PAGE);
        assertEquals(empty, status(host, stream));
    }

    @Test
    public void missingTagsAreEmpty() {
        final AppHost host = new AppHost();
        final TrackInfo[] answer = new TrackInfo[1];
        // The reserved .invalid name never resolves and no metadata is registered for it; missing
        // tags come back as empty strings, not null.
        new RemoteMetadataTask(info -> answer[0] = info).execute("http://example.invalid/untagged.mp3");
        host.settle();
        assertEquals("", answer[0].artist);
        assertEquals("", answer[0].album);
        assertEquals("", answer[0].year);
    }
}
