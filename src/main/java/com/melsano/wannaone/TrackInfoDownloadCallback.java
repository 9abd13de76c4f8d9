package com.melsano.wannaone;

/**
 * Passes downloader results on to the activity for the stream that was being read.
 */
final class TrackInfoDownloadCallback implements ShoutcastTrackInfoTask.StatusHandler {

	

		public TrackInfoDownloadCallback(Audio377215 aThat, final AudioItem aReadStream) {
			That = aThat;
			ReadStream = aReadStream;
		}
		
		private final Audio377215 That;
		private final AudioItem ReadStream;
		
		public void onError( String errMsg, String html ) {
		    // The stream's url is recorded, so a stream whose status failed is not fetched again.
		    That.lastBadUrl = ReadStream.url;
		    That.prepareTrackInfo( ReadStream, ShoutcastStatus.empty() );
		}

		@Override
		public void onStatusReceived( final ShoutcastStatus trackInfo ) {
			That.prepareTrackInfo( ReadStream, trackInfo );
		}
}
