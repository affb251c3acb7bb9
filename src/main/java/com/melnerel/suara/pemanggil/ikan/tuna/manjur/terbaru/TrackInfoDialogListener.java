/*
 * Fills the activity's track-info fields for one audio item from a looked-up TrackInfo and then
 * opens dialog 2, after first removing dialog 3. The title and description always come from the
 * item.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

final class TrackInfoDialogListener
        implements TrackInfoListener {
    
    final Audio292936 activity;
    
    final AudioItem item;
    
    TrackInfoDialogListener(final Audio292936 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    /* (non-Javadoc)
	 * @see com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.TrackInfoListener#onTrackInfo(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.TrackInfo)
	 */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        Audio292936.clearTrackInfo(activity);
        activity.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year with empty strings, so the dialog still opens
        // showing the item's own fields.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio292936.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the fields and views are updated, later than in
        // ShowBasicTrackInfo.
        Audio292936.prepareTrackInfo(activity);
        activity.showDialog(2);
    }
}
