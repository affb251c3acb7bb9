package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

/**
 * The tags of one track as a metadata task read them. A missing tag is an empty string, never
 * null, so the track-info dialog can test lengths only.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(final String artist, final String album, final String year) {
        // Only null is replaced; any other string is kept as given.
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
