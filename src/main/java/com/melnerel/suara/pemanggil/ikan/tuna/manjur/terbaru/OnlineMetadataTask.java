package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import java.io.IOException;
import java.net.URL;

/**
 * Reads a live stream's status from its server's Shoutcast status page (7.html) and resolves it
 * as a MediaSource on the main thread.
 */
final class OnlineMetadataTask extends MetadataTask<String, MediaSource> {
    private final MediaDownloader.DownloadListener listener;

    OnlineMetadataTask(final MediaDownloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaSource doInBackground(final String... urls) {
        final String streamUrl = urls[0];
        int result;
        try {
            final MediaSource source = parse(MediaDownloader.readPage(statusPageUrl(streamUrl)));
            // A page that parses is returned without reporting any code.
            if (source != null) return source;
            result = MediaDownloader.RESULT_BAD_PAGE;
        } catch (IOException e) {
            e.printStackTrace();
            result = MediaDownloader.RESULT_NO_PAGE;
        }
        // Reported under the stream's own URL, so the activity can skip the page next time; the
        // empty source still opens the dialog
        listener.onFileResult(streamUrl, result);
        return MediaSource.empty();
    }

    @Override
    protected void onPostExecute(final MediaSource source) {
        listener.onItemResolved(source);
    }

    // The page sits at the root of the stream's server, whatever the stream's own path
    private static String statusPageUrl(final String streamUrl) throws IOException {
        final URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    /**
     * The page's text is "current,status,peak,max,unique,bitrate,song title", where the title may
     * hold commas. Null when the text is not such a line.
     */
    private static MediaSource parse(final String page) {
        // Tags are stripped first, and the limit of 7 keeps commas inside the title. Example:
        // "12,1,40,100,30,128,A, B" gives the title "A, B".
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        try {
            // The page gives current, status, peak, max, unique, bitrate; the constructor takes
            // status first.
            return new MediaSource(Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
