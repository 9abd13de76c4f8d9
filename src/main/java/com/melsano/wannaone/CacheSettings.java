package com.melsano.wannaone;

import android.os.Environment;

/**
 * Switches for the audio cache. The cache lives on external storage, so it is on only while
 * that storage is mounted.
 */
public class CacheSettings {

	static volatile boolean	cacheEnabled		= true;
	/** Items left QUEUED are downloaded without being asked for. Off: that costs data. */
	static volatile boolean	autoCacheEnabled	= false;

	public static boolean isEnabled() {
		return cacheEnabled
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isAutoCacheEnabled() {
		return autoCacheEnabled && isEnabled();
	}
}
