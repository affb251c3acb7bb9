/*
 * Shows the track-info dialog using only the audio item's own title and description, with artist,
 * album, year and shoutcast set to empty strings. It removes dialog 3, clears and prepares the
 * info, fills in the fields, updates the views, marks the info as showing and opens dialog 2.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

final class ShowBasicTrackInfo
        implements Runnable {
    
    final Audio292936 activity;
    
    final AudioItem item;
    
    ShowBasicTrackInfo(final Audio292936 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    /* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio292936.clearTrackInfo(activity);
        // Unlike TrackInfoDialogListener, prepareTrackInfo runs here before the fields are filled in.
        Audio292936.prepareTrackInfo(activity);
        // The blank fields are set to empty strings rather than null before updateTrackInfoViews
        // reads them.
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio292936.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
}
