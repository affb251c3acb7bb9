package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

/**
 * Fallback that shows track info for an item using only its title and description.
 */
final class ShowBasicTrackInfo
        implements Runnable {
    
    final Audio292936 outer;
    
    final AudioItem item;
    
    ShowBasicTrackInfo(final Audio292936 audio,
                                           final AudioItem pItem) {
        super();
        outer = audio;
        item = pItem;
    }
    
    /* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio292936.clearTrackInfo(outer);
        // Unlike TrackInfoDialogListener, prepareTrackInfo runs here before the fields are filled in.
        Audio292936.prepareTrackInfo(outer);
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio292936.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
    
}
