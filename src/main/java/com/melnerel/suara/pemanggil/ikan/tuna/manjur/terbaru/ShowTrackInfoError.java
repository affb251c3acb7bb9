/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.widget.Toast;

final class ShowTrackInfoError
        implements Runnable {
    
    final Audio292936 activity;
    
    ShowTrackInfoError(final Audio292936 activity) {
        super();
        this.activity = activity;
    }
    
    /* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay on screen behind it.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
