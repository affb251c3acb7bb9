package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

/**
 * Download callback bound to one audio item; it shows track info once the item resolves and
 * records the uri of a missing or bad page.
 */
final class OnlineTrackInfoListener
        implements MediaDownloader.DownloadListener {
    
    final Audio292936 activity;
    
    final AudioItem item;
    
    OnlineTrackInfoListener(final Audio292936 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    /* (non-Javadoc)
	 * @see MediaDownloader.DownloadListener#onItemResolved(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.MediaSource)
	 */
    @Override
    public final void onItemResolved(final MediaSource source) {
        // Runs from onPostExecute on the main thread, also with the empty source after a failed
        // fetch.
        activity.showTrackInfo(this.item, source);
    }
    
    /* (non-Javadoc)
	 * @see MediaDownloader.DownloadListener#onFileResult(java.lang.String, int)
	 */
    @Override
    public final void onFileResult(final String uri, final int resultCode) {
        // Only a missing or bad page stores the uri in lastHtml; every other code is ignored.
        switch (resultCode) {
            case MediaDownloader.RESULT_NO_PAGE:
            case MediaDownloader.RESULT_BAD_PAGE:
                // Runs on the task's background thread. Only the latest failing uri is kept.
                activity.lastHtml = uri;
                break;
            default:
                break;
        }
    }
}
