package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the small pages that stream servers publish, and the codes its tasks report.
 */
final class MediaDownloader {
    /** The page could not be read: connection failure or an HTTP error status. */
    static final int RESULT_NO_PAGE = -1;
    /** The page was read but does not hold what it should. */
    static final int RESULT_BAD_PAGE = -3;

    // Shoutcast servers send the stream itself, not the page, to clients without a browser's agent
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
    /**
     * Used for both connecting and each read, so one stalled step fails after 15 s.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Told the result code of a failed fetch, then the resolved source.
     */
    interface DownloadListener {
        /**
         * OnlineMetadataTask calls onFileResult on its worker thread, before onItemResolved on the
         * main thread.
         */
        void onItemResolved(MediaSource source);

        void onFileResult(String uri, int resultCode);
    }

    private MediaDownloader() {
    }

    // An HTTP error status throws like a failed connection: either way there is no page
    static String readPage(final String url) throws IOException {
        // No connection is made yet, so a bad host fails at getResponseCode inside the try and is
        // still disconnected.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            final StringBuilder page = new StringBuilder();
            // The page is decoded as UTF-8, whatever charset the server declares.
            final Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                final char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            } finally {
                // This also closes the connection's stream before disconnect.
                reader.close();
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }
}
