package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

/**
 * What a live stream's server says about it on its status page. The one empty source stands for
 * "no status known"; the activity tells it apart by identity.
 */
final class MediaSource {
    /**
     * empty() always returns this one instance, so comparing by identity with empty() tests for
     * "no status".
     */
    private static final MediaSource EMPTY = new MediaSource(0, 0, 0, 0, 0, 0, "");

    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String pageTitle;

    /**
     * The arguments are not in the page's field order; OnlineMetadataTask maps each field to its
     * place.
     */
    MediaSource(final int online, final int currentListeners, final int uniqueListeners,
                final int peakListeners, final int maxListeners, final int bitrate,
                final String pageTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.pageTitle = pageTitle;
    }

    static MediaSource empty() {
        return EMPTY;
    }

    // The song the stream is playing, "" when the server names none
    String getPageTitle() {
        return pageTitle;
    }
}
