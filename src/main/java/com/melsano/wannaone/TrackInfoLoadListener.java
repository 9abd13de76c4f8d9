/*
 * Receives the result of a metadata query for the current stream. On success it removes the
 * progress dialog and pending fallback, fills the activity's track info fields from the stream and
 * result, notifies, cancels the query task and shows the track info dialog. On error it cancels
 * the query task and runs the error runnable.
 */
package com.melsano.wannaone;

final class TrackInfoLoadListener implements AudioMetadataTask.StatusHandler {

	
		public TrackInfoLoadListener(Audio377215 aThat, final AudioItem aCurrentStream) {
			That = aThat;
			CurrentStream = aCurrentStream;
		}
		
		final private Audio377215 That;
		final private AudioItem CurrentStream;
		
		public void onStatusReceived( AudioMetadata itemInfo ) {
			// Query track info dialog.
			That.removeDialog( Audio377215.PROGRESS_DIALOG );
			
			That.dismissFallbackTrackInfoRunnable();
			
			That.trackInfoTitle = CurrentStream.title;
			// A null result still shows the dialog, with artist, album and year left empty.
			if( itemInfo != null ) {
				That.trackInfoArtist     = itemInfo.getArtist();
				That.trackInfoAlbum      = itemInfo.getAlbum();
				That.trackInfoYear       = itemInfo.getYear();
			} else {
				That.trackInfoArtist     = "";
				That.trackInfoAlbum      = "";
				That.trackInfoYear       = "";
			}
			That.trackInfoShoutcast  = "";
			That.trackInfoDescription = CurrentStream.description;
			
			That.notifyTrackInfo();

			That.showingTrackInfo = true;
			That.cancelQueryTrackInfoTask();
			// Track info dialog.
			That.showDialog( Audio377215.TRACK_INFO_DIALOG );
		}

		public void onError( String error ) {
			That.cancelQueryTrackInfoTask();
			new TrackInfoErrorRunnable( That ).run();
		}
}
