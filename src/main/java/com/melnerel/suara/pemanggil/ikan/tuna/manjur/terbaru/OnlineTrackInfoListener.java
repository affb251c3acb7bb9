package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

/**
 * Download callback bound to one audio item; it shows track info once the item resolves and
 * records the file name for some result codes.
 */
final class OnlineTrackInfoListener
        implements MediaDownloader.DownloadListener {
    
    final Audio292936 outer;
    
    final AudioItem item;
    
    OnlineTrackInfoListener(final Audio292936 audio,
                                           final AudioItem pItem) {
        super();
        outer = audio;
        item = pItem;
    }
    
    /* (non-Javadoc)
	 * @see MediaDownloader.DownloadListener#onItemResolved(com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru.MediaSource)
	 */
    @Override
    public final void onItemResolved(final MediaSource pAudioItem) {
        outer.showTrackInfo(this.item, pAudioItem);
    }
    
    /* (non-Javadoc)
	 * @see MediaDownloader.DownloadListener#onFileResult(java.lang.String, int)
	 */
    @Override
    public final void onFileResult(final String pFileName,
                                   final int pResultCode) {
        // Only result codes -1 and -3 store the file name in lastHtml; every other code is
        // ignored.
        switch (pResultCode) {
            case -1:
            case -3:
                outer.lastHtml = pFileName;
                break;
            default:
                break;
        }
    }
}
