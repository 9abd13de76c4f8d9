package com.melsano.wannaone;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch a track's information for the track-info dialog.
 * Subclasses deliver their result from onPostExecute, so nothing arrives after cancel.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
