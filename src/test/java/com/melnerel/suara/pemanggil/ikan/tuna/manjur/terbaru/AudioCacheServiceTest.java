/*
 * Drives AudioCacheService through intents on an AppHost against a loopback HTTP server, then
 * checks its statuses, files and broadcasts. serve registers a handler that counts hits, records
 * the Accept header and answers with a fixed code, type and body. start hands an intent to the
 * host and settles it, so every assertion sees finished work. sent and statuses read the
 * broadcasts recorded by the shadow application, filtered by action and kept in send order. Each
 * test gets a new host and server, and the server is stopped after each one.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, extra and broadcast name in these tests is built from this prefix.
     */
    private static final String P = "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru";
    private static final String FROM_URI = P + ".extra.FROM_URI";

    private AppHost host;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * hits and accept are written on the server's handler thread and read by the test thread,
     * hence atomic and volatile.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private volatile String accept;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        service = host.service(AudioCacheService.class);
        // Port 0 lets the system pick a free port, which url reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(final String path) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path;
    }

    private String serve(final String path, final int code, final String type, final byte[] body) {
        // createContext rejects a path already registered on this server, so each path can be
        // served only once per test.
        server.createContext(path, exchange -> {
            hits.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // A positive length sends a fixed Content-Length, so even the 404 answer carries its
            // one-byte body.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return url(path);
    }

    private Intent intent(final String action, final String extra, final String value) {
        // The explicit component routes the intent to AudioCacheService whatever the action. A
        // null extra name adds no extra at all.
        Intent intent = new Intent(P + ".AudioCache.action." + action, null, host.app,
                AudioCacheService.class);
        if (extra != null) {
            intent.putExtra(P + ".extra." + extra, value);
        }
        return intent;
    }

    private void start(final Intent intent) {
        host.app.startService(intent);
        host.settle();
    }

    private List<Intent> sent(final String broadcast) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // Only the exact AudioCache action counts, so the AudioCacheLoader broadcasts checked
            // at the end of the load test are left out.
            if ((P + ".AudioCache.broadcast." + broadcast).equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    private Intent last(final String broadcast) {
        List<Intent> list = sent(broadcast);
        // Throws when no broadcast of that action was sent, which fails the test.
        return list.get(list.size() - 1);
    }

    private List<String> statuses() {
        List<String> list = new ArrayList<>();
        for (Intent intent : sent("STATUS_CHANGE")) {
            list.add(intent.getStringExtra(P + ".extra.STATUS"));
        }
        return list;
    }

    private String downloaded(final String path) {
        // Callers of this helper only need the track cached, not any particular contents.
        String uri = serve(path, 200, "audio/wav", new byte[] {1, 2, 3, 4, 5});
        start(intent("DOWNLOAD", "FROM_URI", uri));
        return uri;
    }

    @Test
    public void downloadFetchesTrackIntoCache() throws IOException {
        byte[] tone = {9, 8, 7, 6};
        String uri = serve("/tuna.wav", 200, "audio/wav", tone);
        Intent download = intent("DOWNLOAD", "FROM_URI", uri);
        download.putExtra(P + ".extra.AUTOPLAY", true);
        start(download);

        assertEquals("audio/*", accept);
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));
        // QUEUED, DOWNLOADING, DOWNLOADED is the whole status trail of a good download, in
        // broadcast order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        File file = new File(service.getFilePath(uri));
        // The cache file is named by the URL's last path segment and placed in the cache
        // directory.
        assertEquals(new File(service.getCacheDirectory(), "tuna.wav"), file);
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
        Intent done = last("DOWNLOADED");
        assertTrue(done.getBooleanExtra(P + ".extra.AUTOPLAY", false));
        assertEquals(file.getPath(), done.getStringExtra(P + ".extra.TO_PATH"));

        // A cached file still on disk is not fetched again
        start(intent("DOWNLOAD", "FROM_URI", uri));
        // Still one hit: the second DOWNLOAD was answered from disk, with status READY and an
        // ALREADY_IN_CACHE broadcast instead of a fetch.
        assertEquals(1, hits.get());
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(uri));
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(P + ".extra.TO_PATH"));
    }

    @Test
    public void deleteRemovesCachedFileAndKeepsTrack() {
        String uri = downloaded("/tuna.wav");
        String path = service.getFilePath(uri);
        start(intent("DELETE", "FROM_URI", uri));

        assertFalse(new File(path).exists());
        // DELETE removes only the file. The entry stays tracked but not cached, and its status
        // drops back to READY.
        assertTrue(service.isTracked(uri));
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(uri));
        assertEquals(path, last("DELETED").getStringExtra(P + ".extra.TO_PATH"));

        // A directory that is not empty cannot be removed as a file
        String stuck = url("/stuck.wav");
        File dir = new File(service.getCacheDirectory(), "stuck.wav");
        assertTrue(new File(dir, "inside").mkdirs());
        // The entry is pointed at a non-empty directory without any download, so deleting it as a
        // file fails.
        service.setFilePath(stuck, dir.getPath());
        service.setExists(stuck, true);
        start(intent("DELETE", "FROM_URI", stuck));

        // A failed delete keeps the entry cached. It reports ERROR with the path in the message
        // and the URL in FILE.
        assertTrue(service.isCached(stuck));
        Intent error = last("ERROR");
        assertEquals("Unable to delete " + dir.getPath(),
                error.getStringExtra(P + ".extra.ERROR_MESSAGE"));
        assertEquals(stuck, error.getStringExtra(P + ".extra.FILE"));
    }

    @Test
    public void saveThenLoadGivesSameEntries() throws IOException {
        String uri = downloaded("/tuna.wav");
        String path = service.getFilePath(uri);
        // A progress value set before the save lets the loaded entry be told apart from the live
        // one.
        service.setProgress(uri, 1234);
        start(intent("SAVE_CACHE", null, null));

        // The save file is named after the package plus _cache.dat and lives in the app's files
        // directory.
        String name = P + "_cache.dat";
        assertEquals(name, last("SAVED").getStringExtra(P + ".extra.FILENAME"));
        assertTrue(new File(host.app.getFilesDir(), name).exists());
        // A start that names no action is ignored
        start(new Intent(host.app, AudioCacheService.class));

        // Changed after the save, so the load has to bring back the saved entries
        service.setProgress(uri, 0);
        // Kept to prove that the load replaces the cache object instead of refilling it.
        AudioCacheStore before = service.cache;
        start(intent("LOAD_CACHE", "FILENAME", name));

        assertNotSame(before, service.cache);
        assertEquals(name, service.loadedFileName);
        assertEquals(name, last("LOADED").getStringExtra(P + ".extra.FILENAME"));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertEquals(path, service.getFilePath(uri));
        assertEquals(1234, service.getItem(uri).progress);
        // The loaded map reports status changes like the first one
        service.setStatus(uri, CacheItem.CacheStatus.PAUSED);
        List<String> statuses = statuses();
        assertEquals("PAUSED", statuses.get(statuses.size() - 1));

        // A load of the file that is still being saved waits until the save is reported done
        service.setProgress(uri, 99);
        // Called back to back with no settle between them, so both requests are pending when
        // settle runs.
        service.saveCache(name);
        service.loadCache(name);
        host.settle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        // The loader's LOADED comes after the cache's SAVED. The progress of 99 shows the load
        // read the newer save.
        assertTrue(actions.lastIndexOf(P + ".AudioCacheLoader.broadcast.LOADED")
                > actions.lastIndexOf(P + ".AudioCache.broadcast.SAVED"));
        assertEquals(99, service.getItem(uri).progress);

        // A missing file and a file cut short both end in ERROR and keep the loaded cache
        try (OutputStream out = host.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write(new byte[] {0, 40, 'x'});
        }
        start(intent("LOAD_CACHE", "FILENAME", "missing.dat"));
        start(intent("LOAD_CACHE", "FILENAME", "bad.dat"));
        assertEquals(2, sent("ERROR").size());
        // The path from the earlier good load survives both failed loads.
        assertEquals(path, service.getFilePath(uri));
    }

    @Test
    public void bindingGivesLocalBinder() {
        final IBinder[] bound = new IBinder[1];
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Only the connection callback is run: Robolectric also lists a bind as a started
        // service, which settle() would hand to onStartCommand
        shadowOf(Looper.getMainLooper()).idle();

        // The binder holds its service through serviceRef, and get() must return the very instance
        // the host created.
        assertSame(service, ((LocalBinder<?>) bound[0]).serviceRef.get());
    }

    @Test
    public void htmlPageAndHttpErrorAreNotCached() {
        String page = serve("/page.wav", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        String gone = serve("/gone.wav", 404, "audio/wav", new byte[] {1});
        start(intent("DOWNLOAD", "FROM_URI", page));
        start(intent("DOWNLOAD", "FROM_URI", gone));

        // Neither the HTML page nor the 404 leaves a file at the path its entry names.
        for (String uri : Arrays.asList(page, gone)) {
            assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        List<Intent> errors = sent("ERROR");
        // The reported type drops the charset parameter: the served "text/html; charset=utf-8"
        // becomes "text/html".
        assertEquals("Unacceptable content type: text/html",
                errors.get(0).getStringExtra(P + ".extra.ERROR_MESSAGE"));
        assertEquals(page, errors.get(0).getStringExtra(P + ".extra.FILE"));
        // The HTTP error message joins the status code and its reason phrase.
        assertEquals("HTTP 404 Not Found", errors.get(1).getStringExtra(P + ".extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsRunningDownload() {
        // The host's single FileDownloader instance, so the CANCEL sent from the handler reaches
        // the service running this download.
        final FileDownloader downloader = host.service(FileDownloader.class);
        final String uri = url("/long.wav");
        server.createContext("/long.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of 0 makes the response chunked, so the body has no known end while the
            // first 4096 bytes are flushed.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[4096]);
            body.flush();
            // The CANCEL (the activity's group 13) arrives while the body is still coming
            Intent cancel = new Intent(P + ".FileDownloader.action.CANCEL", null, host.app,
                    FileDownloader.class);
            cancel.putExtra(FROM_URI, uri);
            // Called directly on the server's handler thread, not through startService, so the
            // cancel arrives while the download is still reading.
            downloader.onStartCommand(cancel, 0, 0);
            body.write(new byte[4096]);
            exchange.close();
        });
        start(intent("DOWNLOAD", "FROM_URI", uri));

        // CANCELLED takes the place of DOWNLOADED, and neither a cached entry nor a partial file
        // remains.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses());
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }
}
