/*
 * Loads one saved cache file on a worker thread, registers the resulting map under the file's name
 * with AudioCacheService, and reports the outcome by a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR. The reply echoes the file name and the caller's
 * MERGE_AND_DELETE flag, false when absent, so the receiver can decide what to do with the newly
 * registered map.
 */
package com.melsano.wannaone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder, registers the map with
 * AudioCacheService.putCacheMap and then broadcasts LOADED, or FILE_NOT_FOUND or ERROR, with the
 * name and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra("com.melsano.wannaone.extra.FILENAME");
		String result;
		try {
			AudioCacheService.putCacheMap(filename, AudioCacheMap.load(getFileStreamPath(filename)));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent respIntent = new Intent("com.melsano.wannaone.AudioCacheLoader.broadcast." + result);
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("com.melsano.wannaone.extra.FILENAME", filename);
		respIntent.putExtra("com.melsano.wannaone.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.melsano.wannaone.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(respIntent);
	}
}
