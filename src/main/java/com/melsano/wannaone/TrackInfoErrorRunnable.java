/*
 * Runs against the given activity when track info can't be got: it removes the progress dialog,
 * then shows a long toast saying so.
 */
package com.melsano.wannaone;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {


		public TrackInfoErrorRunnable(Audio377215 aThat) {
			That = aThat;
		}
		
		final private Audio377215 That;
		
		@Override
		public void run( ) {
			// Query track info dialog.
			That.removeDialog( Audio377215.PROGRESS_DIALOG );
			Toast.makeText(That, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
		}		
}
