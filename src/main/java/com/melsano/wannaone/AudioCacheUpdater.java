/*
 * Records a finished download in a cache file on a worker thread while running in the foreground.
 * For each SET_DOWNLOADED request it prefers the map registered under the file name, so the
 * in-memory state and its listener see the change. Otherwise it loads the file, or starts an empty
 * map when no file exists. It then marks the key permanent, sets its path and status, saves, and
 * broadcasts the result with all of the request's extras.
 */
package com.melsano.wannaone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file itself) and saves that file. SAVED or ERROR carries the
 * request's extras back (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground
 * service and goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

	private static final int NOTIFICATION_ID = 0x5a7f;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.showForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Requests with any other action are dropped without a reply.
		if (intent == null
				|| !"com.melsano.wannaone.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra("com.melsano.wannaone.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.melsano.wannaone.extra.KEY");
		String result = "ERROR";
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null) {
				cacheMap = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
			}
			// Each setter creates the item if the key is untracked and notifies the map's status
			// listener, when it has one.
			cacheMap.setFlag(key, true);
			cacheMap.setPath(key, intent.getStringExtra("com.melsano.wannaone.extra.PATH"));
			cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			cacheMap.save(file);
			result = "SAVED";
		} catch (IOException e) {
			// A failed load or save, including an unreadable file, is reported as ERROR.
			result = "ERROR";
		}
		Intent respIntent = new Intent("com.melsano.wannaone.AudioCacheUpdater.broadcast." + result);
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras go back unchanged, so the receiver gets the same key and path it
		// sent.
		respIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(respIntent);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
