/*
 * Keeps a map of downloaded audio files, keyed by source URI, and runs its background work through
 * other services. FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read a map under a file name, and AudioCacheUpdater records a finished download into a cache
 * file other than the one in use. Requests arrive as start intents or as calls on the bound
 * service. Results come back as local broadcasts, which the four inner receivers turn into map
 * updates and re-broadcast under AudioCache actions. Shared state is the in-use map and its file
 * name, a static registry of maps by file name, the set of downloads in flight, a counter that
 * keeps the service in the foreground while downloads run, and timestamps that decide whether a
 * save is needed. onCreate must run first, because it attaches the map's listeners and registers
 * the receivers that end every operation.
 */
package com.melsano.wannaone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind wraps this instance in a ServiceBinder, so bound clients reach the public methods below
 * on the same object that the receivers update.
 */
public class AudioCacheService extends Service implements AudioServiceHolder {

	/**
	 * Static registry of maps by cache file name, shared by every instance of this class in the
	 * process. putCacheMap creates it lazily, and getCacheMap reads it, so a map registered before
	 * a saver starts can be looked up by its file name alone.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Empty means no file has been chosen yet. setCurrentFile then merges the entries gathered so
	 * far into the first file's map instead of saving them separately.
	 */
	private String							currentFileName		= "";
	/**
	 * Millisecond clock readings compared by hasChanges. lastSaveTime is assigned only in
	 * markSaved, and it takes the time a save was started, not the time it finished.
	 */
	private long							lastChangeTime;
	private long							lastSaveTime;
	private long							saveStartTime;
	/**
	 * URIs whose download has started or been seen downloading and has not yet ended. The set is
	 * null when empty, because removePending drops it once the last entry goes.
	 */
	private Set<String>						pendingDownloads;
	/**
	 * Raised once for each download call that is not a duplicate, and lowered by finishDownload,
	 * which leaves the foreground state when the count reaches zero.
	 */
	private int								activeDownloads;
	private FileDownloaderReceiver			downloaderReceiver;
	private AudioCacheSaverReceiver			saverReceiver;
	private AudioCacheLoaderReceiver		loaderReceiver;
	private AudioCacheUpdaterReceiver		updaterReceiver;
	/**
	 * Name the saver is writing, or empty. startSaver refuses another save of the same name until
	 * a SAVED, CANCELLED or ERROR broadcast for it clears this field.
	 */
	private String							savingFileName;
	/**
	 * Name the loader is reading, or empty. Repeated loads of this name are refused until a result
	 * broadcast that matches it clears the field.
	 */
	private String							loadingFileName;
	/**
	 * A load waiting for the running save to end. Each saver outcome starts a loader for it and
	 * then empties it.
	 */
	private String							pendingFileName		= "";
	LocalBroadcastManager broadcastManager;
	/**
	 * Optional outside listener. mapStatusCallback forwards each item status change to it after
	 * sending the broadcast.
	 */
	private StatusCallback					statusListener;

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Get the notification manager
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The channel is needed only from Android O. Its id "audio_cache" must match the id that
		// getNotificationBuilder uses, or the download notification has no channel on those
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Set up a notification channel for download notifications
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			// Low importance, with no lights, vibration or badge and hidden on the lock screen, so
			// frequent progress updates stay silent.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel downloaderChannel = new NotificationChannel("audio_cache",
					name, importance);
			downloaderChannel
					.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			downloaderChannel.setShowBadge(false);
			downloaderChannel.enableLights(false);
			downloaderChannel.enableVibration(false);

			notificationManager.createNotificationChannel(downloaderChannel);

		}

		// The field initializer has already built a map. It is replaced only when the field was
		// cleared or holds the shared EMPTY sentinel.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		// The status listener is attached here and not at construction, because mapStatusCallback
		// is initialized after cacheMap. From now on every item status change marks the map
		// changed and is broadcast.
		cacheMap.statusListener = mapStatusCallback;

		// Each receiver is registered only if none is held yet. onDestroy unregisters and nulls
		// all four, so each registration is paired with exactly one removal.
		if (downloaderReceiver == null) {
			// Register a receiver for FileDownloader's broadcasts
			IntentFilter filter = new IntentFilter(
					"com.melsano.wannaone.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.melsano.wannaone.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.melsano.wannaone.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.melsano.wannaone.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.melsano.wannaone.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			// Register a receiver for AudioCacheSaver's broadcasts
			IntentFilter filter = new IntentFilter(
					"com.melsano.wannaone.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.melsano.wannaone.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.melsano.wannaone.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clearing the in-progress save name lets the first save of any file start.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			// Register a receiver for AudioCacheLoader's broadcasts
			IntentFilter filter = new IntentFilter(
					"com.melsano.wannaone.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.melsano.wannaone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.melsano.wannaone.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.melsano.wannaone.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			// Register a receiver for AudioCacheUpdater's broadcasts
			IntentFilter filter = new IntentFilter(
					"com.melsano.wannaone.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.melsano.wannaone.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.melsano.wannaone.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that holds a reference to this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Actions that match no branch fall through and do nothing. START and SET_ITEM only ensure
		// the service is running.
		final String action = intent.getAction();
		if (action.equals("com.melsano.wannaone.AudioCache.action.START")) {
			// Nothing to do
		}
		else if (action.equals("com.melsano.wannaone.AudioCache.action.SAVE_CACHE")) {
			// Write the cache to the given file, or to the current one
			String filename = intent.getStringExtra("com.melsano.wannaone.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file. If both are empty,
			// startSaver receives a null or empty name and ignores the request.
			if ((filename == null || filename.length() == 0) && currentFileName != null
					&& currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// With ONLY_IF_CHANGED the save is skipped unless a change was marked after the last
			// completed save started.
			final boolean ifChanged = intent.getBooleanExtra("com.melsano.wannaone.extra.ONLY_IF_CHANGED", false);
			if (!ifChanged || hasChanges()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.melsano.wannaone.AudioCache.action.LOAD_CACHE")) {
			// Load the cache from the given file, or from the current one
			String filename = intent.getStringExtra("com.melsano.wannaone.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null
					&& currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// Loading does not change currentFileName. The LOADED result is applied to the in-use
			// map only if this name already is, or by then has become, the current file.
			startLoader(filename);
		}
		else if (action.equals("com.melsano.wannaone.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		}
		else if (action.equals("com.melsano.wannaone.AudioCache.action.DOWNLOAD")) {
			// Try to download a file into the cache
			String fromUri = intent.getStringExtra("com.melsano.wannaone.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.melsano.wannaone.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.melsano.wannaone.extra.AUTOPLAY",  false);
			// The autoplay intent travels with the download and is sent when the file arrives.
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.melsano.wannaone.extra.AUTOPLAY_INTENT");

			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.melsano.wannaone.AudioCache.action.DELETE")) {
			// Try to delete a previously cached file
			String fromUri = intent.getStringExtra("com.melsano.wannaone.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		// The service is not recreated after the system kills it, unless start intents are still
		// waiting for delivery.
		return START_NOT_STICKY;
	}

	/**
	 * Called at teardown and when the last download ends. It writes to the current file name, so
	 * when no file is chosen, startSaver refuses the save.
	 */
	private void saveIfChanged() {
		if (hasChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Saves without checking for changes.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * The map is registered under the file name before the saver starts, because the saver intent
	 * carries only the name. A save to a different file may start while one runs. savingFileName
	 * then moves to the new name, and the earlier save's result no longer matches, so that result
	 * is ignored.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0 || cache == null
				|| filename.equals(savingFileName)) {
			return;
		}

		Intent saverSvc = new Intent(this, AudioCacheSaver.class);
		putCacheMap(filename, cache);
		saverSvc.putExtra("com.melsano.wannaone.extra.FILENAME", filename);
		savingFileName = filename;
		// A change made while the saver writes is later than this, so it still counts as unsaved.
		saveStartTime = System.currentTimeMillis();
		// Starting the saver as a foreground service is required from Android O when the app may
		// be in the background. ContextCompat uses a plain startService on older versions.
		ContextCompat.startForegroundService(this, saverSvc);
	}

	/**
	 * Unlike startSaver, this registers no map. The loader receives only the file name, and the
	 * name is recorded to block duplicate loads until a result arrives.
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName)) {
			return;
		}

		Intent loaderSvc = new Intent(this, AudioCacheLoader.class);
		loaderSvc.putExtra("com.melsano.wannaone.extra.FILENAME", filename);
		loadingFileName = filename;
		startService(loaderSvc);
		if (filename.equals(pendingFileName)) {
			// At this point, it should no longer be pending.
			pendingFileName = "";
		}
	}

	/**
	 * A null map removes the entry for the name. An empty name is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps != null) {
			if (cacheMap != null) {
				cacheMaps.put(filename, cacheMap);
			}
			else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, an empty registry or an unknown name. switchToFile treats
	 * null as "not loaded yet".
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		return (filename != null && filename.length() > 0 && cacheMaps != null)
				? cacheMaps.get(filename)
				: null;
	}

	/**
	 * Asks the loader to read another cache file in merge mode, whose LOADED result goes to
	 * mergeLoaded. It is skipped when preferences record the file as not found or already merged,
	 * or when it is the current file. filename must be non-null, because its length is read first.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		boolean wasNotFound = false;
		if (filename.length() > 0) {
			// The key is "notfound_" plus the file name, the same key markNotFound writes.
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				wasNotFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		if (!wasNotFound && !filename.equals(currentFileName)) {
			Intent loaderSvc = new Intent(this, AudioCacheLoader.class);
			loaderSvc.putExtra("com.melsano.wannaone.extra.FILENAME", filename);
			loaderSvc.putExtra("com.melsano.wannaone.extra.MERGE_AND_DELETE", true);
			startService(loaderSvc);
		}
	}

	/**
	 * If nothing is registered under the name, a fresh empty map is started, registered and
	 * loaded. The LOADED broadcast then calls this method again with merge set. If a map is
	 * registered, it is adopted after its listeners are re-pointed, optionally absorbing the map
	 * in use. currentFileName is updated on both paths.
	 */
	private void switchToFile(String filename, boolean merge) {
		AudioCacheMap newCache = getCacheMap(filename);
		if (newCache == null) {
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = mapStatusCallback;
			putCacheMap(filename, cacheMap);
			startLoader(filename);
		}
		else {
			// Listeners are re-attached because a map taken from the registry may have been
			// detached by an earlier onDestroy.
			newCache.deleteListener = deleteCallback;
			newCache.statusListener = mapStatusCallback;

			// The entries of the map in use are copied into the adopted map. This is skipped when
			// both are the same object, so a map is never merged into itself.
			if (merge && cacheMap != null && newCache != cacheMap) {
				newCache.mergeFrom(cacheMap);
			}

			cacheMap = newCache;
		}
		currentFileName = filename;
	}
	/**
	 * Example: with "a.cache" current, setCurrentFile("b.cache") registers and saves a's map under
	 * "a.cache", then switches to b without merging. With "" current, the collected entries are
	 * merged into b's map instead. The same name, or an empty one, changes nothing.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		if (cacheMap != null) {
			if (filename.equals(currentFileName)) {
				return;
			}
			if (currentFileName != null && currentFileName.length() > 0) {
				// Registering before the switch keeps the old map reachable by its name after
				// cacheMap is replaced.
				putCacheMap(currentFileName, cacheMap);
				saveCache(currentFileName);
				switchToFile(filename, false);
				return;
			}
			else {
				switchToFile(filename, true);
				return;
			}
		}
		switchToFile(filename, false);
	}

	/**
	 * Example: a change at 1000, a save started at 1500, another change at 1700, and SAVED at 2000
	 * give lastSaveTime 1500, so 1700 > 1500 still reports changes.
	 */
	private boolean hasChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Called by every item status change and after each load, so both make the next conditional
	 * save write the map.
	 */
	private void markChanged() {
		lastChangeTime = System.currentTimeMillis();
	}

	private void markSaved() {
		lastSaveTime = saveStartTime;
	}

	/**
	 * Static and given a Context so the receivers can call it. apply() writes the preference
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Adding a URI that is already present leaves one entry, so repeated DOWNLOADING broadcasts do
	 * not duplicate it.
	 */
	private void trackDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * A null URI, or an empty set stored as null, is never pending.
	 */
	final boolean isDownloadPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * The set is dropped once it is empty.
	 */
	private void removePending(String fromUri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Shortcut for bound clients: no overwrite and no autoplay.
	 */
	public final boolean startDownload(String url) {
		return download(url, false, false, null);
	}

	/**
	 * Built once and reused, so each progress update changes only the text and progress of the
	 * same ongoing notification, and it alerts only on the first show.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, already cached on disk, or handed to the
	 * downloader. It returns false when there is no map, the URI is empty or caching is disabled.
	 * The counter rises and the service enters the foreground before the checks, so each path
	 * either tracks the download or calls finishDownload to balance it.
	 */
	public final boolean download(String fromUri,
								  boolean overwrite,
								  boolean autoplay,
								  PendingIntent autoplayIntent) {

		// A duplicate request returns before raising the counter, so each download is counted
		// once.
		if (isDownloadPending(fromUri)) {
			return true;
		}

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

			// A cached entry counts only if its file still exists. Otherwise the download runs
			// again to a newly created path.
			if (!overwrite && cacheMap.isCached(fromUri)) {
				final String cachePath = cacheMap.getPath(fromUri);
				File file = new File(cachePath);
				if (file.exists()) {
					cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
					Intent respIntent = new Intent();
					respIntent.setAction("com.melsano.wannaone.AudioCache.broadcast.ALREADY_IN_CACHE");
					respIntent.addCategory(Intent.CATEGORY_DEFAULT);
					respIntent.putExtra("com.melsano.wannaone.extra.FROM_URI", fromUri);
					respIntent.putExtra("com.melsano.wannaone.extra.TO_PATH", cachePath);
					broadcastManager.sendBroadcast(respIntent);
					finishDownload();
					return true;
				}
			}

			if (CacheSettings.isEnabled()) {
				cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);

				// The result of mkdirs is ignored, because it is false when the directory already
				// exists.
				new File(cacheMap.getDirectory()).mkdirs();

				// The new path is stored before the downloader starts, so getPath returns it while
				// the download runs.
				final String newPath = cacheMap.createPath(fromUri);
				cacheMap.setPath(fromUri, newPath);

				Intent dlIntent = new Intent(this, FileDownloader.class);
				dlIntent.putExtra("com.melsano.wannaone.extra.FROM_URI", fromUri);
				dlIntent.putExtra("com.melsano.wannaone.extra.TO_PATH", cacheMap.getPath(fromUri));
				dlIntent.putExtra("com.melsano.wannaone.extra.ACCEPT_HEADER", "audio/*");
				dlIntent.putExtra("com.melsano.wannaone.extra.AUTOPLAY", autoplay);
				// The current file name travels with the download. The receivers later compare it
				// to tell a result for the in-use map from one the updater must write into another
				// cache file.
				dlIntent.putExtra("com.melsano.wannaone.extra.AUDIO_CACHE_FILENAME", currentFileName);
				dlIntent.putExtra("com.melsano.wannaone.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					dlIntent.putExtra("com.melsano.wannaone.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				dlIntent.putExtra("com.melsano.wannaone.extra.OVERWRITE", false);
				// Responses of type text/html are listed as unacceptable, so the downloader does
				// not store them as audio.
				final ArrayList<String> badTypes = new ArrayList<String>();
				badTypes.add("text/html");
				dlIntent.putStringArrayListExtra("com.melsano.wannaone.extra.UNACCEPTABLE_MIME_TYPES",
						badTypes);

				startService(dlIntent);

				// Tracking comes after the downloader start. A later DOWNLOADING broadcast adds
				// the same URI again without creating a second entry.
				trackDownload(fromUri);

				return true;
			}
		}

		finishDownload();
		return false;
	}

	/**
	 * Only queued or downloading items get a cancel request. The CANCELLED broadcast that follows
	 * sets the status and releases the counter.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent(
						"com.melsano.wannaone.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.melsano.wannaone.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.melsano.wannaone.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.melsano.wannaone.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true whenever the key is cached, even when its path is empty or the file is already
	 * gone. The outcome of the actual deletion arrives later as a DELETED or ERROR broadcast from
	 * the background task.
	 */
	public final boolean deleteCachedFile(final String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			if (CacheSettings.isEnabled()) {
				if (cacheMap.isCached(key)) {
					final String path = cacheMap.getPath(key);
					if (path != null && path.length() > 0) {
						File dirEntry = new File(path);
						if (dirEntry.exists()) {
							BooleanTask deleter = new BooleanTask(new BooleanTask.BooleanCallback() {
								@Override
								public void onResult(boolean success) {
									if (success) {
										cacheMap.setFlag(key, false);
										cacheMap.setItemStatus(key, CacheItem.CacheStatus.READY);
										broadcastDeleted(key, path);
									}
									else {
										broadcastErrorMessage(key,
												getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							deleter.execute(path);
						}
						else {
							// The path is bogus -- fix the cache map
							cacheMap.setFlag(key, false);
							cacheMap.setItemStatus(key, CacheItem.CacheStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With no map, callers get CacheItem.empty() rather than null. The other accessors below
	 * likewise return false or "".
	 */
	public final CacheItem getItem(String key) {
		return (cacheMap != null) ? cacheMap.getCacheItem(key) : CacheItem.empty();
	}

	public final boolean isTracked(String key) {
		return (cacheMap != null) ? cacheMap.isTracked(key) : false;
	}

	public final boolean isCached(String key) {
		return (cacheMap != null) ? cacheMap.isCached(key) : false;
	}

	public final void setFileFlag(String key, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setFlag(key, flag);
		}
	}

	public final void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setStatus(String key, CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setItemStatus(key, status);
		}
	}

	public final String getPath(String key) {
		return (cacheMap != null) ? cacheMap.getPath(key) : "";
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receivers are removed first, so no result broadcast lands during teardown. Pending changes
	 * are then saved while cacheMap is still set, because saveIfChanged reads it. Listeners are
	 * detached because the saver registration keeps the map in the static registry beyond this
	 * service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	/**
	 * isCurrent is true when the broadcast names the in-use cache file. Events for any other file
	 * are still applied to the in-use map when it tracks the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			final String audioCacheFilename = intent.getStringExtra("com.melsano.wannaone.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

			if ("com.melsano.wannaone.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.melsano.wannaone.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					(isCurrent || cacheMap.isTracked(fromUri))) {
					final String toPath = intent.getStringExtra("com.melsano.wannaone.extra.TO_PATH");
					cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					// Adding the URI here means its later DOWNLOADED, CANCELLED or ERROR calls
					// finishDownload even when download() never counted it. The clamp in
					// finishDownload absorbs that extra decrement.
					trackDownload(fromUri);

					Intent respIntent = new Intent();
					respIntent.setAction("com.melsano.wannaone.AudioCache.broadcast.DOWNLOADING");
					respIntent.addCategory(Intent.CATEGORY_DEFAULT);
					respIntent.putExtra("com.melsano.wannaone.extra.FROM_URI", fromUri);
					respIntent.putExtra("com.melsano.wannaone.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(respIntent);
				}
			}
			if ("com.melsano.wannaone.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.melsano.wannaone.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean finished = false;
					// Under another named cache file the updater's result plays and reports it, once.
					final boolean reportHere = isCurrent || audioCacheFilename == null || audioCacheFilename.isEmpty();
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						final String toPath = intent.getStringExtra("com.melsano.wannaone.extra.TO_PATH");
						cacheMap.setFlag(fromUri, true);
						cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						if (reportHere && intent.getBooleanExtra("com.melsano.wannaone.extra.AUTOPLAY", false)) {
							PendingIntent pending = intent.getParcelableExtra("com.melsano.wannaone.extra.AUTOPLAY_INTENT");
							if (pending != null) {
								try {
									pending.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}
						// finished is computed before removePending, because removal makes
						// isDownloadPending false.
						finished = isCurrent || isDownloadPending(fromUri);
						removePending(fromUri);

						if (reportHere) {
							broadcastDownloaded(fromUri, toPath);
						}
						if (finished) {
							finishDownload();
						}
					}
					// For another file's download, the updater writes the result into that file's
					// cache. Its SAVED broadcast then sends autoplay and DOWNLOADED. With a null
					// or empty name, startUpdater does nothing, and the report above has already
					// been sent.
					if (!isCurrent) {
						final String toPath = intent.getStringExtra("com.melsano.wannaone.extra.TO_PATH");
						startUpdater(audioCacheFilename, fromUri, toPath, intent);
					}
				}
			}
			else if ("com.melsano.wannaone.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.melsano.wannaone.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(isCurrent || cacheMap.isTracked(fromUri))) {
					// Missing extras default to 0. Both byte counts are cast to int for the
					// progress bar.
					long progress = intent.getLongExtra("com.melsano.wannaone.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.melsano.wannaone.extra.TOTAL_BYTES", 0);
					final String destPath = intent.getStringExtra("com.melsano.wannaone.extra.TO_PATH");
					String displayName = "";
					if (destPath != null) {
						// The notification shows only the last path segment of the destination.
						displayName = fileNameOf(destPath);
					}

					Notification notification = getNotificationBuilder()
							.setContentText(displayName)
							.setProgress((int)total, (int)progress, false)
							.build();

					// Using the same id as startForeground replaces the foreground notification in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.melsano.wannaone.FileDownloader.broadcast.CANCELLED".equals(action)) {

				final String fromUri = intent.getStringExtra("com.melsano.wannaone.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					(isCurrent || cacheMap.isTracked(fromUri))) {
					cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					// The counter is released only when the failed download was pending or belongs
					// to the current file, matching the DOWNLOADED case.
					if (isCurrent || isDownloadPending(fromUri)) {
						removePending(fromUri);
						finishDownload();
					}
				}
			}
			else if ("com.melsano.wannaone.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.melsano.wannaone.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						(isCurrent || cacheMap.isTracked(fromUri))) {
					cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
					final String message = intent.getStringExtra("com.melsano.wannaone.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						// The message is passed on in the file extra
						Intent respIntent = new Intent();
						respIntent.setAction("com.melsano.wannaone.AudioCache.broadcast.ERROR");
						respIntent.addCategory(Intent.CATEGORY_DEFAULT);
						respIntent.putExtra("com.melsano.wannaone.extra.FILE", message);
						broadcastManager.sendBroadcast(respIntent);
					}
					else {
						broadcastError();
					}

					if (isCurrent || isDownloadPending(fromUri)) {
						removePending(fromUri);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Example: two downloads raise the count to 2. The first finish leaves 1, and the second
	 * reaches 0, saves if anything changed and removes the notification. Extra finishes clamp the
	 * count at 0.
	 */
	private void finishDownload() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Copies every downloader extra, including the autoplay flag and intent, then sets the target
	 * file name, key and path. All three must be non-empty.
	 */
	private void startUpdater(String filename,
							  String fromUri,
							  String destPath,
							  Intent  baseIntent) {
		if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
				destPath != null && !destPath.isEmpty()) {
			Intent intent = new Intent(
					"com.melsano.wannaone.AudioCacheUpdater.action.SET_DOWNLOADED", null,
					getApplicationContext(), AudioCacheUpdater.class);
			if (baseIntent != null) {
				intent.putExtras(baseIntent.getExtras());
			}
			intent.putExtra("com.melsano.wannaone.extra.AUDIO_CACHE_FILENAME", filename);
			intent.putExtra("com.melsano.wannaone.extra.KEY", fromUri);
			intent.putExtra("com.melsano.wannaone.extra.PATH", destPath);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Example: "/data/cache/song.mp3" gives "song.mp3". A backslash is searched only when there is
	 * no forward slash, so "a/b\c" gives "b\c". A path without separators is returned whole.
	 */
	private static String fileNameOf(final String path) {
		if (path == null) {
			return "";
		}
		int lastSep = path.lastIndexOf('/');
		if (lastSep < 0) {
			lastSep = path.lastIndexOf('\\');
		}
		if (lastSep >= 0) {
			lastSep++;
			return path.substring(lastSep);
		}
		return path;
	}

	/**
	 * Saver outcomes are accepted only for the name in savingFileName, so results for a replaced
	 * save are ignored. Only SAVED calls markSaved, so a cancelled or failed save leaves the
	 * changes marked.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.melsano.wannaone.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.melsano.wannaone.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					markSaved();

					Intent respIntent = new Intent();
					respIntent.setAction("com.melsano.wannaone.AudioCache.broadcast.SAVED");
					respIntent.addCategory(Intent.CATEGORY_DEFAULT);
					respIntent.putExtra("com.melsano.wannaone.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(respIntent);

					savingFileName = "";

					// Once the save has ended, a load that was waiting for it starts.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.melsano.wannaone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.melsano.wannaone.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.melsano.wannaone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.melsano.wannaone.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED in merge mode goes to mergeLoaded. Otherwise the result is applied only when the
	 * loaded file is still current, so a load for a file switched away from is dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.melsano.wannaone.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.melsano.wannaone.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.melsano.wannaone.extra.MERGE_AND_DELETE", false)) {
						if (mergeLoaded(filename)) {
							// Notify clients that this cache has changed.
							markChanged();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFileName)) {
						// If the registry now holds a different map for this name than the one in
						// use, the entries recorded in the in-use map while loading are merged
						// into it, and it becomes the in-use map.
						switchToFile(filename, true);
						if (filename.equals(pendingFileName)) {
							// At this point, it should no longer be pending.
							pendingFileName = "";
						}

						// Notify clients that this cache has changed.
						markChanged();
						broadcastLoaded(filename);

						loadingFileName = "";
					}
				}
			}
			else if ("com.melsano.wannaone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.melsano.wannaone.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("com.melsano.wannaone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.melsano.wannaone.extra.FILENAME");
				if (intent.getBooleanExtra("com.melsano.wannaone.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.melsano.wannaone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.melsano.wannaone.extra.FILENAME");
				// Errors from merge-mode loads produce no broadcast.
				if (!intent.getBooleanExtra("com.melsano.wannaone.extra.MERGE_AND_DELETE", false)
					&& filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Updater outcomes are keyed by URI. SAVED always sends autoplay, when requested, and
	 * DOWNLOADED, but releases the counter only for a pending download.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.melsano.wannaone.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.melsano.wannaone.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					final String fullPath = intent.getStringExtra("com.melsano.wannaone.extra.PATH");
					if (intent.getBooleanExtra("com.melsano.wannaone.extra.AUTOPLAY", false)) {
						PendingIntent pending = intent.getParcelableExtra("com.melsano.wannaone.extra.AUTOPLAY_INTENT");
						if (pending != null) {
							try {
								pending.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}

					if (isDownloadPending(fromUri)) {
						removePending(fromUri);
						broadcastDownloaded(fromUri, fullPath);
						finishDownload();
					}
					else {
						broadcastDownloaded(fromUri, fullPath);
					}
				}
			}
			else if ("com.melsano.wannaone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.melsano.wannaone.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isDownloadPending(fromUri)) {
					removePending(fromUri);
					finishDownload();
				}
			}
			else if ("com.melsano.wannaone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.melsano.wannaone.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isDownloadPending(fromUri)) {
					removePending(fromUri);
					finishDownload();
				}
			}
		}
	}

	/**
	 * Example: with "main" current, a merge-mode load of "old" registers map L. Main's entries are
	 * merged into L, L becomes the in-use map under "main", the "old" file is deleted in the
	 * background, marked not found and dropped from the registry. Returns false for the current
	 * name or an unregistered one.
	 */
	private boolean mergeLoaded(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
			AudioCacheMap newCache = getCacheMap(filename);
			if (newCache != null) {
				newCache.deleteListener = deleteCallback;
				newCache.statusListener = mapStatusCallback;
				if (newCache != cacheMap && cacheMap != null) {
					newCache.mergeFrom(cacheMap);
				}
				cacheMap = newCache;
				putCacheMap(currentFileName, cacheMap);

				// getFileStreamPath resolves the name inside the app's private files directory.
				File doomed = getFileStreamPath(filename);
				final String fullPath = doomed.getAbsolutePath();
				if (doomed.exists()) {
					// The deletion result is not used.
					BooleanTask deleter = new BooleanTask(new BooleanTask.BooleanCallback() {
						@Override
						public void onResult(boolean success) {
						}
					});
					deleter.execute(fullPath);
				}
				markNotFound(this, filename);
				if (filename != null && filename.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(filename);
				}
				return true;
			}
		}
		return false;
	}

	final void broadcastDownloaded(String fromUri, String path) {
		Intent respIntent = new Intent();
		respIntent.setAction("com.melsano.wannaone.AudioCache.broadcast.DOWNLOADED");
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("com.melsano.wannaone.extra.FROM_URI", fromUri);
		respIntent.putExtra("com.melsano.wannaone.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(respIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent respIntent = new Intent();
		respIntent.setAction("com.melsano.wannaone.AudioCache.broadcast.LOADED");
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("com.melsano.wannaone.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(respIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent respIntent = new Intent();
		respIntent.setAction("com.melsano.wannaone.AudioCache.broadcast.CANCELLED");
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("com.melsano.wannaone.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(respIntent);
	}

	final void broadcastDeleted(String fromUri, String path) {
		Intent respIntent = new Intent();
		respIntent.setAction("com.melsano.wannaone.AudioCache.broadcast.DELETED");
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("com.melsano.wannaone.extra.FROM_URI", fromUri);
		respIntent.putExtra("com.melsano.wannaone.extra.TO_PATH",  path);
		broadcastManager.sendBroadcast(respIntent);
	}

	/**
	 * Listeners receive ERROR in three shapes: FILE empty here, FILE holding the key plus
	 * ERROR_MESSAGE from broadcastErrorMessage, or FILE holding the message text for downloader
	 * errors.
	 */
	final void broadcastError() {
		Intent respIntent = new Intent();
		respIntent.setAction("com.melsano.wannaone.AudioCache.broadcast.ERROR");
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("com.melsano.wannaone.extra.FILE", "");
		broadcastManager.sendBroadcast(respIntent);
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent respIntent = new Intent();
		respIntent.setAction("com.melsano.wannaone.AudioCache.broadcast.ERROR");
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("com.melsano.wannaone.extra.ERROR_MESSAGE", message);
		respIntent.putExtra("com.melsano.wannaone.extra.FILE", key);
		broadcastManager.sendBroadcast(respIntent);
	}

	/**
	 * Passed to every map created here, so deletions the map performs on its own are reported as
	 * DELETED or ERROR, just like deleteCachedFile.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {

		@Override
		public void onDeleteResult(String fromUri, String path, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, path);
			}
			else {
				broadcastErrorMessage(fromUri,
						getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Declared after deleteCallback because field initializers run in textual order. Placed
	 * earlier, it would receive a null callback. mapStatusCallback is not yet set, so onCreate
	 * attaches it.
	 */
	AudioCacheMap							cacheMap			= new AudioCacheMap(deleteCallback);

	/**
	 * Every status change marks the map changed, so status updates alone make a conditional save
	 * write it. STATUS carries the enum constant's name as a string.
	 */
	private StatusCallback mapStatusCallback = new StatusCallback() {

		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status) {
			markChanged();
			Intent respIntent = new Intent();
			respIntent.setAction("com.melsano.wannaone.AudioCache.broadcast.STATUS_CHANGE");
			respIntent.addCategory(Intent.CATEGORY_DEFAULT);
			respIntent.putExtra("com.melsano.wannaone.extra.STATUS", status.name());
			respIntent.putExtra("com.melsano.wannaone.extra.FILE", key);
			broadcastManager.sendBroadcast(respIntent);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
}
