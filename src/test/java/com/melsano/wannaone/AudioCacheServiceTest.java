/*
 * Tests AudioCacheService by calling onStartCommand directly with action intents and watching the
 * local broadcasts it sends. The test does the system's part itself. runUntil idles the main
 * looper and takes every started service intent. It records the intents aimed at AudioCacheService
 * and hands the rest to one worker instance per class, created on first use. It loops until a
 * condition holds or ten seconds pass. Action and extra names share fixed prefixes, so command and
 * download only pick the verb and the single extra. tearDown unregisters every receiver listen
 * added and destroys each cache and worker, so none of them outlives the test.
 */
package com.melsano.wannaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melsano.wannaone.stubs.ContentHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The cache jobs, each run from an intent to AudioCacheService. The test plays Android's part:
 * every intent a service starts is run through the real worker service, and the workers'
 * broadcasts reach AudioCacheService through LocalBroadcastManager.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Base URL of the stub host's music files. The size checks compare the cached copies with the
	 * same files under ../stubs/content/music.
	 */
	private static final String	MUSIC	= "http://media.wannaone.test:8089/music/";
	private static final String	CACHE	= "com.melsano.wannaone.AudioCache.";
	private static final String	EXTRA	= "com.melsano.wannaone.extra.";

	private final Application								app				= RuntimeEnvironment.getApplication();
	/**
	 * Every cache broadcast, in arrival order. has searches this list, so tests clear it before
	 * waiting for a broadcast that was already seen.
	 */
	private final List<Intent>								broadcasts		= new ArrayList<>();
	/**
	 * Intents started toward AudioCacheService are kept here instead of being run; an example is
	 * the autoplay intent started after a download.
	 */
	private final List<Intent>								startedCaches	= new ArrayList<>();
	private final List<ServiceController<AudioCacheService>>	caches			= new ArrayList<>();
	/**
	 * One worker per class name, created on its first intent and reused, so its state carries
	 * across intents.
	 */
	private final Map<String, Service>						workers			= new HashMap<>();
	private final List<BroadcastReceiver>					receivers		= new ArrayList<>();
	/**
	 * One counter for the start ids given to the cache and to the workers. Each use
	 * pre-increments, so the ids start at 1 and never repeat within a test.
	 */
	private int												startId;

	@Before
	public void setUp() throws Exception {
		ContentHost.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered before any service is built, so the first broadcasts are caught.
		listen(CACHE + "broadcast.", broadcasts::add, "SAVED", "LOADED", "ERROR", "DOWNLOADING",
				"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED");
	}

	@After
	public void tearDown() {
		for (BroadcastReceiver receiver : receivers) {
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		}
		for (ServiceController<AudioCacheService> cache : caches) {
			cache.destroy();
		}
		for (Service worker : workers.values()) {
			// Workers are built by runUntil and kept only as Service objects, so onDestroy is
			// called on them directly.
			worker.onDestroy();
		}
	}

	@Test
	public void downloadCachesTheFileWithProgressAndAutoplay() throws Exception {
		AudioCacheService cache = cache();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		List<Notification> shown = new ArrayList<>();
		// Each PROGRESS broadcast takes a snapshot of the download notification at that moment, so
		// the last snapshot holds the final progress.
		listen("com.melsano.wannaone.FileDownloader.broadcast.", intent ->
				shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)), "PROGRESS");
		String url = MUSIC + "light.wav";
		// A start-service intent back to AudioCacheService. When it is started after the download,
		// runUntil records it in startedCaches instead of running it.
		PendingIntent play = PendingIntent.getService(app, 0,
				new Intent(app, AudioCacheService.class).setAction(CACHE + "action.START"), 0);

		cache.onStartCommand(download(url).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, ++startId);
		// The notification is already posted when onStartCommand returns, before any worker has
		// run.
		assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		runUntil(() -> has("DOWNLOADED"));

		File file = new File(cache.getPath(url));
		assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
		// The cached copy has the same length as the stub host's source file.
		assertEquals(new File("../stubs/content/music/light.wav").length(), file.length());
		assertTrue(cache.isCached(url));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(url).status);
		assertTrue(has("DOWNLOADING"));
		Notification progress = shown.get(shown.size() - 1);
		// The final progress equals the file length as both value and maximum, so a 1000-byte file
		// ends at 1000 of 1000.
		assertEquals(file.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(file.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// The notification is removed once the download finishes.
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		assertEquals(CACHE + "action.START", startedCaches.get(0).getAction());

		// A second download of a cached URL ends in ALREADY_IN_CACHE and posts no notification.
		cache.onStartCommand(download(url), 0, ++startId);
		runUntil(() -> has("ALREADY_IN_CACHE"));
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		// nothing to download
		cache.onStartCommand(download(""), 0, ++startId);
		// An empty URL leaves no notification behind.
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void htmlAnswerEndsInErrorAndCancelInCancelled() throws Exception {
		AudioCacheService cache = cache();
		String missing = MUSIC + "missing.wav";
		// The host answers missing.wav with an HTML page. The error broadcast's FILE extra carries
		// that content type.
		cache.onStartCommand(download(missing), 0, ++startId);
		runUntil(() -> has("ERROR"));
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(missing).status);
		assertTrue(broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "FILE").contains("text/html"));

		String live = "http://media.wannaone.test:8089/live";
		broadcasts.clear();
		ContentHost host = ContentHost.start();
		// The host answers /live under its own lock, so while the test holds it the download
		// waits for its answer and the cancel lands mid-download.
		synchronized (host) {
			cache.onStartCommand(download(live), 0, ++startId);
			runUntil(() -> has("DOWNLOADING"));
			// The cancel is sent while the host is still blocked on its answer.
			cache.cancelDownload(live);
			// Waits until no started intent is left, so the cancel has reached the worker before
			// the lock is released.
			runUntil(() -> shadowOf(app).peekNextStartedService() == null);
		}
		// The CANCELLED status arrives only after the lock is released and the download unwinds.
		runUntil(() -> cache.getItem(live).status == CacheItem.CacheStatus.CANCELLED);
		assertFalse(new File(cache.getPath(live)).exists());
		assertFalse(cache.isCached(live));
	}

	@Test
	public void deleteRemovesTheFileAndRepairsAMissingOne() throws Exception {
		AudioCacheService cache = cache();
		String light = MUSIC + "light.wav";
		String never = MUSIC + "never.wav";
		cache.onStartCommand(download(light), 0, ++startId);
		cache.onStartCommand(download(never), 0, ++startId);
		runUntil(() -> cache.isCached(light) && cache.isCached(never));
		File lightFile = new File(cache.getPath(light));

		cache.onStartCommand(command("DELETE", "FROM_URI", light), 0, ++startId);
		runUntil(() -> has("DELETED"));
		assertFalse(lightFile.exists());
		assertFalse(cache.isCached(light));

		// The file went missing on the device: the map is repaired, nothing is deleted.
		assertTrue(new File(cache.getPath(never)).delete());
		broadcasts.clear();
		cache.onStartCommand(command("DELETE", "FROM_URI", never), 0, ++startId);
		// A condition that is always true gives exactly one pass: the looper is idled and the
		// started intents are delivered.
		runUntil(() -> true);
		assertFalse(cache.isCached(never));
		// The repaired item goes back to READY and stays tracked, and no DELETED broadcast is
		// sent.
		assertEquals(CacheItem.CacheStatus.READY, cache.getItem(never).status);
		assertFalse(has("DELETED"));
	}

	@Test
	public void savedCacheLoadsInANewServiceInstance() throws Exception {
		AudioCacheService first = cache();
		String light = MUSIC + "light.wav";
		String never = MUSIC + "never.wav";
		first.onStartCommand(download(light), 0, ++startId);
		runUntil(() -> first.isCached(light));
		first.onStartCommand(command("SAVE_CACHE", "FILENAME", "saved.cache"), 0, ++startId);
		// a change while the save is under way is saved by the next save-if-changed
		Thread.sleep(2);
		// The never URL was not tracked until now. This change is what the ONLY_IF_CHANGED save
		// below must write.
		first.setStatus(never, CacheItem.CacheStatus.READY);
		runUntil(() -> has("SAVED"));
		broadcasts.clear();
		// ONLY_IF_CHANGED still saves here because of the change made above.
		first.onStartCommand(command("SAVE_CACHE", "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, ++startId);
		runUntil(() -> has("SAVED"));

		// A new process starts with an empty registry.
		AudioCacheService.putCacheMap("saved.cache", null);
		AudioCacheService second = cache();
		second.onStartCommand(command("LOAD_CACHE", "FILENAME", "saved.cache"), 0, ++startId);
		second.setCurrentFile("saved.cache");
		runUntil(() -> has("LOADED"));
		assertTrue(second.isCached(light));
		assertEquals(first.getPath(light), second.getPath(light));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, second.getItem(light).status);
		// The never URL reached the file only through the second save, so the new instance tracks
		// it.
		assertTrue(second.isTracked(never));
	}

	@Test
	public void oldCacheFileMergesIntoTheCurrentOneOnce() throws Exception {
		AudioCacheService cache = cache();
		String light = MUSIC + "light.wav";
		String never = MUSIC + "never.wav";
		// Items set while old.cache is current belong to old.cache. Switching to new.cache is
		// followed by a SAVED broadcast, which the test awaits so old.cache is on disk before the
		// merge.
		cache.setCurrentFile("old.cache");
		cache.setStatus(light, CacheItem.CacheStatus.READY);
		cache.setFileFlag(light, true);
		cache.setCurrentFile("new.cache");
		runUntil(() -> has("SAVED"));
		cache.setStatus(never, CacheItem.CacheStatus.READY);
		// The light URL is now STOPPED in the current map but cached in old.cache; this is the
		// conflict the merge settles.
		cache.setStatus(light, CacheItem.CacheStatus.STOPPED);

		cache.mergeAndDelete("old.cache");
		// The merge loads the old file, shown by LOADED, and then deletes it.
		runUntil(() -> has("LOADED") && !app.getFileStreamPath("old.cache").exists());
		assertTrue(cache.isTracked(never));
		// the old file's cached copy outlives the current map's uncached item
		assertTrue(cache.isCached(light));

		cache.mergeAndDelete("old.cache");
		// The old file is gone, so a second merge starts no service.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void downloadUnderAnotherCacheFileIsRecordedInItsFile() throws Exception {
		AudioCacheService cache = cache();
		String light = MUSIC + "light.wav";
		cache.setCurrentFile("a.cache");
		// The download starts under a.cache, and the current file switches to b.cache before it
		// finishes. The result is written to a.cache, and b.cache's map does not track the URL.
		cache.onStartCommand(download(light), 0, ++startId);
		cache.setCurrentFile("b.cache");
		runUntil(() -> has("DOWNLOADED"));

		AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("a.cache"));
		assertTrue(saved.isCached(light));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(light));
		assertTrue(new File(saved.getPath(light)).exists());
		assertFalse(cache.isTracked(light));
		// With the job done, the service has left the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	private AudioCacheService cache() {
		// Only create runs. Commands are then sent by calling onStartCommand directly.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		caches.add(controller);
		return controller.get();
	}

	private static Intent download(String url) {
		return command("DOWNLOAD", "FROM_URI", url);
	}

	private static Intent command(String action, String extra, String value) {
		return new Intent(CACHE + "action." + action).putExtra(EXTRA + extra, value);
	}

	private void listen(String prefix, Consumer<Intent> sink, String... actions) {
		IntentFilter filter = new IntentFilter();
		// Broadcasts that carry CATEGORY_DEFAULT match only because the filter lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(prefix + action);
		}
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sink.accept(intent);
			}
		};
		receivers.add(receiver);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/**
	 * Matches the full action against every broadcast still in the list, including ones from
	 * earlier steps.
	 */
	private boolean has(String action) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(CACHE + "broadcast." + action)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Android's part: delivers main-thread work and runs every started intent through its real
	 * service (one instance per service), until done holds.
	 */
	private void runUntil(BooleanSupplier done) throws Exception {
		// Polls every 5 ms. The deadline assertion fails the test once 10 seconds have passed
		// without the condition holding.
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			// Drains the queue, including intents started by services that ran earlier in the same
			// pass.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				String name = intent.getComponent().getClassName();
				// Intents to AudioCacheService are only recorded, never run.
				if (name.equals(AudioCacheService.class.getName())) {
					startedCaches.add(intent);
					continue;
				}
				Service worker = workers.get(name);
				if (worker == null) {
					// The worker class comes from the intent's component. It is built and created
					// once, then reused.
					worker = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
					workers.put(name, worker);
				}
				worker.onStartCommand(intent, 0, ++startId);
			}
			// The condition is checked only after delivery, so even a condition that already holds
			// gets one full pass.
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}
}
