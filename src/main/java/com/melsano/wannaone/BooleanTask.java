/*
 * Deletes paths off the main thread and reports one combined result.
 */
package com.melsano.wannaone;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the callback on the main thread whether
 * every one of them is gone.
 */
public class BooleanTask extends AsyncTask<String, Void, Boolean> {

	public interface BooleanCallback {
		void onResult(boolean success);
	}

	private final BooleanCallback callback;

	public BooleanTask(BooleanCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that failed to delete but no longer exists still counts as gone. Example: a
			// path that never existed leaves success true.
			if (!file.delete() && file.exists()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// A null callback just drops the result.
		if (callback != null) {
			callback.onResult(success);
		}
	}
}
