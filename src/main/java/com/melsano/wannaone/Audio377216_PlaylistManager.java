/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts whose actions share one prefix. The
 * current playlist lives in a static field that a fresh load or a successful expand replaces and
 * that save writes out. Each step records its status in a field and in private shared preferences,
 * so the static queries can read it from any ContextWrapper. A cancel intent is handled as it
 * arrives, ahead of queued work, by setting flags that the load and expand paths check after their
 * work returns.
 */
package com.melsano.wannaone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.melsano.wannaone.Playlist.PlaylistExpander;
import com.melsano.wannaone.Playlist.PlaylistStore;
import com.melsano.wannaone.Playlist.PlaylistStore.CancelAction;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377216_PlaylistManager extends IntentService
{

	/**
	 * Last value set by updateStatus. It is volatile because the worker thread writes it while the
	 * main thread reads it in onDestroy.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Store from the most recent load or save. The main thread sets its cancelAction from
	 * onDestroy or on a cancel intent while the worker may still be using it.
	 */
	private volatile PlaylistStore loader;
	/**
	 * A new expander is built for each expand request, and a cancel intent or onDestroy calls
	 * cancel() on it from the main thread.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Only ever set to true, so every later load or expand this instance handles also ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance: a playlist loaded in one run is what a later
	 * expand or save request works on.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;


	// static
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	// service lifecycle methods
	public Audio377216_PlaylistManager() {
		super("Audio377216_PlaylistManager");
		// Only the field starts as UNKNOWN. The preference copy keeps the last status a previous
		// instance wrote until the first updateStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here, before any intent is handled, because every broadcast below goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. For any other status, a store that is still
		// reading or pending is marked to cancel.
		if(status!=PlaylistStatus.SAVING) {
			// stop load operation
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelAction = CancelAction.CANCEL;
			}
		}
		// stop expand operation
		if (expander != null) {
			// An expansion is cancelled whatever the status.
			if (expander.isPending()||expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, so a cancel reaches a load or
		// expand that is already running. The cancel intent is still queued through super and
		// later reaches onHandleIntent, where it does nothing.
		if(intent!=null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelAction = CancelAction.CANCEL;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent!=null) {
			String action = intent.getAction();

			// load action
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra("com.melsano.wannaone.PlaylistManager.extra.FILENAME");
				// When the extra is missing the default is 86,400,000 ms, that is 24 hours.
				final long maxAge = intent.getLongExtra("com.melsano.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING; a null filename
				// leaves the error broadcast without a filename extra.
				if (filename != null && !("").equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// check for cancel
				if (cancelled ||
					(loader!=null && loader.isCancelled()) ||
					(expander!=null && expander.isCancelled())) {
					// Any of the three cancel signals discards the playlist that was read,
					// including a cancelled expander left from an earlier expand request.
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// broadcast result
				if (playlist != null) {
					if(playlist!=null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a fresh load becomes the shared current playlist. The broadcast
						// carries the filename and playlist id, not the playlist itself.
						setCurrentPlaylist(playlist);
						broadcast.putExtra("com.melsano.wannaone.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.melsano.wannaone.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Reached for a stale, missing or unreadable file. The status extra tells
					// receivers which, for example STALE when the saved copy is older than maxAge.
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.melsano.wannaone.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.melsano.wannaone.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}// end load

			// expand action
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				Playlist playlist = null;
				Resources resources = null;
				String filename = null;
				updateStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so that the same playlist is used throughout the request.
				// With no current playlist the request fails with ERROR_EXPANDING and a broadcast
				// that carries only the status.
				Playlist currentList = currentPlaylist;
				if(currentList!=null) {
					String currentListId = currentList.id;
					// All four extras must name string-array resources, because each array is read
					// below; each id defaults to 0 when the extra is absent.
					final int filesResId = intent.getIntExtra("com.melsano.wannaone.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.melsano.wannaone.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.melsano.wannaone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.melsano.wannaone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.melsano.wannaone.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so with the flag set savePlaylist is still
					// called; it then rejects the filename and reports ERROR_SAVING.
					boolean saveAfter = !("").equals(filename) && intent.getBooleanExtra("com.melsano.wannaone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentList.id);
						return;
					}

					// get resources & expand
					else if (currentList != null)
						resources = getResources();
					if (resources != null) {
						// The expander takes the current playlist's id, version, timeouts, user
						// agent and redirect limit. getResult gives the expanded playlist, and
						// null counts as ERROR_EXPANDING below.
						expander = new PlaylistExpander(currentList.id, currentList.version);
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypeStrings = null;
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypeStrings = resources.getStringArray(trackTypesResId);
							expander.connectTimeout = currentList.connectTimeout;
							expander.userAgent = currentList.userAgent;
							expander.readTimeout = currentList.readTimeout;
							expander.maxRedirects = currentList.maxRedirects;
							playlist = expander.expand(files, titles, descriptions, trackTypeStrings).getResult();
						}

					}
					// check for cancel
					if (expander != null) {
						// A cancel during expansion ends here as CANCELLED_EXPANDING, before the
						// shared playlist is replaced or anything is saved.
						if (expander.isCancelled()) {
							updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentListId);
							return;
						}
					}

					// broadcast result
					if (playlist != null) {
						// Steps run in this order: AudioService gets the playlist that was current
						// before expansion, the expanded playlist becomes current and is broadcast
						// by id, and the save, when asked for, comes last.
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentList);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.melsano.wannaone.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfter)
							savePlaylist(playlist, filename);
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentListId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

				// saved action
				else if ((getActionPrefix() + "action.SAVE").equals(action))
				{
					// save playlist
					updateStatus(PlaylistStatus.SAVING);
					// Saves whatever playlist is current now. When it is null, savePlaylist
					// reports ERROR_SAVING. No cancel check applies to saving.
					String filename = intent.getStringExtra("com.melsano.wannaone.PlaylistManager.extra.FILENAME");
					savePlaylist(currentPlaylist, filename);
				}

				// cancel action
				else if ((getActionPrefix() + "action.CANCEL").equals(action))
				{
					// simply setting the cancel flag lets any loading/expanding checks to interrupt
				}
		}

	}// end onhandleintent


	// worker methods
	private Playlist loadPlaylist(final String filename, long maxAge) {
		// Returns a playlist only when the stored copy is fresh and leaves the reason in status
		// otherwise. Example: with maxAge 86,400,000 and a copy saved 90,000,000 ms ago, age
		// exceeds maxAge, so the status is STALE and the result is null. A saved time in the
		// future gives a negative age and is also STALE. A maxAge of 0 accepts any age.
		Playlist newPlaylist = null;
		loader = new PlaylistStore();
		boolean freshLoad = false;
		if(loader!=null) {
			long age;
			try {
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if(loader.isCancelled() || loader.isFailed()) {
					// A cancelled read returns null and leaves the status at LOADING.
					// onHandleIntent then finds the cancelled store and reports CANCELLED_LOADING.
					if(!loader.isCancelled()) updateStatus(PlaylistStatus.ERROR_LOADING); return null;
				}
				age = now - loader.savedTimeMillis;
				if(maxAge>0 && (age<0||age>maxAge)) {
					//found, but specified max age and age is older (or out of range): stale
					updateStatus(PlaylistStatus.STALE);
				}
				else {
					newPlaylist = loader.toPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					freshLoad = true;
				}
			} catch( FileNotFoundException notFound ) {
				// FileNotFoundException extends IOException, so it must be caught first to keep
				// NOT_FOUND distinct from ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// AudioService hears only of fresh loads, and it hears of them before onHandleIntent
		// checks for a cancel.
		if(freshLoad)
			AudioService.onPlaylistLoaded(newPlaylist);
		return newPlaylist;
	}
	/**
	 * Writes the playlist through a new store that replaces loader. A null playlist, a null or
	 * empty filename, or an IOException each end as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		boolean success = false;
		if(playlist!=null && filename!=null && !("").equals(filename) ) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new PlaylistStore(playlist);
			if(loader==null) {
				return;
			}
			try {
				loader.write(this, filename);
				success = true;
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.melsano.wannaone.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(!success) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// status methods
	private void updateStatus(PlaylistStatus newStatus) {
		// The field feeds this instance's broadcasts. The preference copy, written synchronously
		// by commit, lets getStatus report the status from any context.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.melsano.wannaone.Audio377216.PlaylistManager", MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	static PlaylistStatus getStatus(ContextWrapper service) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = service.getSharedPreferences("com.melsano.wannaone.Audio377216.PlaylistManager", MODE_PRIVATE);
		if(prefs!=null) {
			// With no stored value the result stays UNKNOWN. Stored values come from name() in
			// updateStatus, so valueOf maps them back.
			if(prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	static boolean isExpanding(ContextWrapper service) {
		PlaylistStatus status = getStatus(service);
		return status==PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper service) {
		PlaylistStatus status = getStatus(service);
		// Each query reads the stored status afresh, so once a load ends as FRESH or STALE this
		// returns false.
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper service) {
		PlaylistStatus status = getStatus(service);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}


	// broadcast locals
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio377216_PlaylistManager.class);
		intent.putExtra("com.melsano.wannaone.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the stored playlist however old it is, unlike
		// the 24-hour default used when the extra is missing.
		intent.putExtra("com.melsano.wannaone.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	/**
	 * Every failure and cancel goes out under one ERROR action, and receivers tell them apart by
	 * the status extra. The filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
			Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix()+"broadcast.ERROR");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.melsano.wannaone.PlaylistManager.extra.STATUS", status.name());
			if(filename!=null)
				broadcast.putExtra("com.melsano.wannaone.PlaylistManager.extra.FILENAME", filename);
		if(playlistId!=null)
			broadcast.putExtra("com.melsano.wannaone.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			broadcastManager.sendBroadcast(broadcast);
	}

	// static methods
	public static String getActionPrefix() {
		// Every action and broadcast name is this prefix plus a suffix such as action.LOAD; extra
		// keys use a different fixed prefix.
		return "com.melsano.wannaone.Audio377216.PlaylistManager.";
	}

}
