/*
 * Saves a registered cache map to its file in the app's private files folder on a worker thread,
 * while running as a foreground service with a quiet notification. onStartCommand enters the
 * foreground before each request is queued, and onHandleIntent finds the map by FILENAME, writes
 * it and broadcasts the outcome locally. onDestroy removes the notification once the queue is
 * done. AudioCacheUpdater shares showForeground, passing its own notification id.
 */
package com.melsano.wannaone;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files folder, and broadcasts SAVED or ERROR with the name. It is started as a
 * foreground service and goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

	private static final int NOTIFICATION_ID = 0x5a7e;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start, before the request is queued, so startForeground is called promptly
		// even while earlier requests are still being handled.
		showForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra("com.melsano.wannaone.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// If no map is registered under the name, the result is ERROR and no file is written.
		String result = "ERROR";
		if (cacheMap != null) {
			try {
				cacheMap.save(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent respIntent = new Intent("com.melsano.wannaone.AudioCacheSaver.broadcast." + result);
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("com.melsano.wannaone.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(respIntent);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	/** Puts a quiet notification on the cache's channel and makes the service a foreground one. */
	static void showForeground(Service service, int id) {
		// Notification channels exist only from Android O on; creating an existing channel again
		// does no harm, so this runs on every start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					service.getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE))
					.createNotificationChannel(channel);
		}
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build());
	}
}
