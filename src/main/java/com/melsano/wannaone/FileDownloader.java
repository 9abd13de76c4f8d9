/*
 * Runs HTTP downloads one after another on a single-thread executor. Requests are keyed by
 * FROM_URI in a concurrent map so that a cancel can flag the matching Download. Each request
 * broadcasts DOWNLOADING, then PROGRESS no more often than every 250 ms, then DOWNLOADED,
 * CANCELLED or ERROR. activeDownloads counts requests that are queued or running and is changed
 * only on the main thread; when it reaches zero, the service stops itself.
 */
package com.melsano.wannaone;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URI over HTTP to a file, one download at a time on a worker thread. A start
 * intent without an action asks for a download; the CANCEL action stops the download of its
 * FROM_URI that was asked for before the cancel. Each result is a local broadcast that carries
 * the request's extras, so FROM_URI and AUDIO_CACHE_FILENAME come back with it.
 */
public class FileDownloader extends Service {

	private static final String	EXTRA				= "com.melsano.wannaone.extra.";
	private static final String	BROADCAST			= "com.melsano.wannaone.FileDownloader.broadcast.";
	/**
	 * Minimum gap, in ms, between timed PROGRESS broadcasts of one download.
	 */
	private static final long	PROGRESS_INTERVAL	= 250;

	/**
	 * Holds the latest Download for each URI. A second request for the same URI replaces the
	 * entry, so a cancel reaches only the newer request.
	 */
	private final Map<String, Download>	downloads	= new ConcurrentHashMap<String, Download>();
	private final Handler				mainHandler	= new Handler(Looper.getMainLooper());
	private ExecutorService				executor;
	/**
	 * Changed only on the main thread, in onStartCommand and in the posted decrement, so it needs
	 * no lock.
	 */
	private int							activeDownloads;
	/**
	 * The newest start id; stopSelf with it stops the service, because no later start is pending.
	 */
	private int							lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		if (intent != null && "com.melsano.wannaone.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			Download download = fromUri != null ? downloads.get(fromUri) : null;
			// Example: a download stamped 100 is flagged by a cancel stamped 150 but kept by one
			// stamped 90. A cancel without TIMESTAMP always applies.
			if (download != null && download.timestamp <= intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE)) {
				download.cancelled = true;
			}
		}
		else if (intent != null) {
			final Download download = new Download(intent);
			downloads.put(download.fromUri, download);
			activeDownloads++;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download.run();
					// The two-argument remove drops the entry only if no newer request for the
					// same URI has replaced it.
					downloads.remove(download.fromUri, download);
					// The decrement is posted so that activeDownloads stays on the main thread.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							activeDownloads--;
							if (activeDownloads <= 0) {
								stopSelf(lastStartId);
							}
						}
					});
				}
			});
		}
		// A cancel or null intent with nothing queued stops the service at once; a new request has
		// already raised the count.
		if (activeDownloads <= 0) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Flags every queued or running download. shutdown still runs the queued tasks, which then
		// broadcast CANCELLED, and the running copy stops at its next buffer.
		for (Download download : downloads.values()) {
			download.cancelled = true;
		}
		executor.shutdown();
		super.onDestroy();
	}

	private class Download {
		final Intent			request;
		final String			fromUri;
		final long				timestamp;
		/**
		 * Volatile: set on the main thread and read by the worker between reads.
		 */
		volatile boolean		cancelled;

		Download(Intent request) {
			this.request = request;
			this.fromUri = request.getStringExtra(EXTRA + "FROM_URI");
			// Defaults to 0, so any cancel applies to a request that has no TIMESTAMP.
			this.timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		}

		void run() {
			// A download cancelled while queued never opens a connection.
			if (cancelled) {
				broadcast("CANCELLED");
				return;
			}
			final File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
			// Without OVERWRITE, an existing target is reported as an error and left untouched.
			if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
				error("file exists");
				return;
			}
			broadcast("DOWNLOADING");
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				int code = connection.getResponseCode();
				String type = connection.getContentType();
				// Keeps only the media type, lowercased. Example: "Audio/MPEG; charset=x" becomes
				// "audio/mpeg", and a missing header gives "".
				type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
				ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				// The refused type is checked before the status code, so it is reported even for a
				// non-2xx response.
				if (refused != null && refused.contains(type)) {
					error(type);
				}
				else if (code / 100 != 2) {
					error("HTTP " + code);
				}
				else if (save(connection, target)) {
					broadcast("DOWNLOADED");
				}
				else {
					// A cancelled copy leaves a partial file, so the file is deleted.
					target.delete();
					broadcast("CANCELLED");
				}
			} catch (IOException e) {
				// An I/O failure deletes whatever the target holds, including a file being
				// overwritten, and the message carries the exception text.
				target.delete();
				error(e.toString());
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/** Copies the body to the file; false when cancelled on the way. */
		private boolean save(HttpURLConnection connection, File target) throws IOException {
			// An unknown length (-1) is reported as a total of 0.
			long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			long lastProgress = SystemClock.uptimeMillis();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				// cancelled is checked before each read, so a cancel takes effect within one 8 KB
				// buffer, or once a blocked read returns.
				for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, n);
					done += n;
					if (SystemClock.uptimeMillis() - lastProgress >= PROGRESS_INTERVAL) {
						lastProgress = SystemClock.uptimeMillis();
						progress(done, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// The final PROGRESS carries the exact byte count, which the timed broadcasts may not
			// have reached.
			if (!cancelled) {
				progress(done, total);
			}
			return !cancelled;
		}

		private void progress(long done, long total) {
			Intent intent = result("PROGRESS");
			intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
			intent.putExtra(EXTRA + "TOTAL_BYTES", total);
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
		}

		private void error(String reason) {
			Intent intent = result("ERROR");
			// The reason is a refused MIME type, an HTTP status, "file exists" or an exception's
			// text.
			intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download, fromUri, reason));
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
		}

		private void broadcast(String name) {
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(result(name));
		}

		private Intent result(String name) {
			Intent intent = new Intent(BROADCAST + name);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtras(request);
			return intent;
		}
	}
}
