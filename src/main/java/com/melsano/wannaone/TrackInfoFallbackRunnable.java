/*
 * Shows the track info dialog using only the current stream's own title and description. It first
 * removes the progress dialog and stops both the pending fallback and the query task, then fills
 * the activity's track info fields and notifies.
 */
package com.melsano.wannaone;

final class TrackInfoFallbackRunnable implements Runnable {


		public TrackInfoFallbackRunnable(Audio377215 aThat, final AudioItem aCurrentStream) {
			That = aThat;
			CurrentStream = aCurrentStream;
		}
		
		final private Audio377215 That;
		final private AudioItem CurrentStream;
		
		@Override
		public void run( ) {
			// Query track info dialog.
			That.removeDialog( Audio377215.PROGRESS_DIALOG );
			That.dismissFallbackTrackInfoRunnable();
			That.cancelQueryTrackInfoTask();
			That.trackInfoTitle = CurrentStream.title;
			// Fields the stream can't supply are set to empty strings, so values from an earlier
			// track are not left behind.
			That.trackInfoArtist = "";
			That.trackInfoAlbum = "";
			That.trackInfoYear = "";
			That.trackInfoShoutcast = "";
			That.trackInfoDescription = CurrentStream.description;
			That.notifyTrackInfo();
			That.showingTrackInfo = true;
			// Track info dialog.
			That.showDialog( Audio377215.TRACK_INFO_DIALOG );
		}		
}
