package com.melsano.wannaone;

/**
 * Passes downloader results on to the activity for the stream that was being read.
 */
final class TrackInfoDownloadCallback implements TrackInfoDownloader.Callback {

	

		public TrackInfoDownloadCallback(Audio377215 aThat, final AudioItem aReadStream) {
			That = aThat;
			ReadStream = aReadStream;
		}
		
		private final Audio377215 That;
		private final AudioItem ReadStream;
		
		public void onBadHtml( String html, int callBackReason ) {
		    // Only reason codes -3 and -1 keep the HTML; other codes drop it.
		    if( ( callBackReason == -3 ) || ( callBackReason == -1 ) ) {
		    	That.lastBadHtml = html;
		    }
		}

		@Override
		public void onTrackInfo( final TrackInfo trackInfo ) {
			That.displayTrackInfo( ReadStream, trackInfo );
		}
}
