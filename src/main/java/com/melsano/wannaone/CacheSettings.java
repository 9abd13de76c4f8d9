/*
 * Works out the cache switches from the external storage state on every call, so the answers
 * change when storage is mounted or removed.
 */
package com.melsano.wannaone;

import android.os.Environment;

/**
 * Switches for the audio cache. The cache lives on external storage, so it is on only while
 * that storage is mounted; auto-caching is off.
 */
public class CacheSettings {

	/** Items left QUEUED are downloaded without being asked for. Off: that costs data. */
	private static final boolean	AUTO_CACHE	= false;

	public static boolean isEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isAutoCacheEnabled() {
		// Both must hold; with the constant false, this always returns false.
		return AUTO_CACHE && isEnabled();
	}
}
