package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

/**
 * Track info callback for one item; it fills the track info fields and opens dialog 2.
 */
final class TrackInfoDialogListener
        implements TrackInfoListener {
    
    final Audio292936 outer;
    
    final AudioItem item;
    
    TrackInfoDialogListener(final Audio292936 audio,
                                           final AudioItem pItem) {
        super();
        outer = audio;
        item = pItem;
    }
    
    /* (non-Javadoc)
	 * @see com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.TrackInfoListener#onTrackInfo(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.TrackInfo)
	 */
    @Override
    public final void onTrackInfo(final TrackInfo pInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        outer.removeDialog(3);
        Audio292936.clearTrackInfo(outer);
        outer.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with empty artist, album and year rather than null
        // strings.
        if (pInfo != null) {
            outer.trackInfoArtist = pInfo.artist;
            outer.trackInfoAlbum = pInfo.album;
            outer.trackInfoYear = pInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        // The views are refreshed only after every field has been set, so they never show part old
        // and part new data.
        Audio292936.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio292936.prepareTrackInfo(outer);
        outer.showDialog(2);
    }
}
