/*
 * Holds the per-URI cache items of one cache file behind the instance's lock and stores them in a
 * small versioned binary format. Setters create an item on first use through obtain and change it
 * under the lock. After leaving the lock they tell the status listener, but only when a value
 * actually changed; setItemStatus always tells. Readers get copies, never the live items. File
 * reads and writes lock on the class instead, so no load or save of any map overlaps another, and
 * mergeFrom deletes superseded files only after releasing the lock.
 */
package com.melsano.wannaone;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URI. Every method may be called from any thread;
 * the listeners are called on the calling thread, outside the map's lock.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onDeleteResult(String fromUri, String path, boolean success);
	}

	/** Shared empty map; services replace it with their own map before adding listeners. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Written first by save and checked by load; a file starting with any other number is rejected
	 * as not a cache file.
	 */
	private static final int FILE_VERSION = 1;

	/**
	 * Each use reads a listener once into a local, so a listener cleared by another thread cannot
	 * turn null between the check and the call.
	 */
	volatile StatusCallback statusListener;
	volatile DeleteCallback deleteListener;
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteCallback deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Takes in the other map's items; the other map is the newer one, so its item wins, except
	 * that an item cached here stays cached when the other map does not hold its file. Where both
	 * hold the key in different files, this map's file is deleted.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// Copying the other map under its own lock first means this method never holds both maps'
		// locks at once.
		Map<String, CacheItem> newer = other.copyItems();
		List<String> doomedKeys = new ArrayList<String>();
		List<String> doomedPaths = new ArrayList<String>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem theirs = entry.getValue();
				// Example: mine is permanent at /a.mp3 and theirs is permanent at /b.mp3, so
				// theirs is stored and /a.mp3 is deleted. If theirs is not permanent, mine stays
				// untouched. If mine is absent or not permanent, theirs simply replaces it.
				if (mine != null && mine.permanent) {
					if (!theirs.permanent) {
						continue;
					}
					// An empty path means no file on disk, so nothing is queued for deletion.
					if (mine.fileName.length() > 0 && !mine.fileName.equals(theirs.fileName)) {
						doomedKeys.add(entry.getKey());
						doomedPaths.add(mine.fileName);
					}
				}
				items.put(entry.getKey(), theirs);
			}
		}
		// Files are deleted outside the lock. A delete counts as successful when the file is gone
		// afterwards, even if it was already missing.
		for (int i = 0; i < doomedKeys.size(); i++) {
			File file = new File(doomedPaths.get(i));
			boolean success = file.delete() || !file.exists();
			DeleteCallback listener = deleteListener;
			if (listener != null) {
				listener.onDeleteResult(doomedKeys.get(i), doomedPaths.get(i), success);
			}
		}
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.permanent;
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		// Untracked keys yield an empty string rather than null.
		return item != null ? item.fileName : "";
	}

	public void setPath(String key, String path) {
		CacheItem.CacheStatus changed = null;
		synchronized (this) {
			// obtain starts tracking an unknown key, so setting a path also creates the item.
			CacheItem item = obtain(key);
			if (!item.fileName.equals(path)) {
				item.fileName = path;
				changed = item.status;
			}
		}
		notifyChange(key, changed);
	}

	/** The app's own music folder on external storage, which needs no storage permission. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ AudioCacheMap.class.getPackage().getName() + "/files/"
				+ Environment.DIRECTORY_MUSIC).getPath();
	}

	/**
	 * A path under getDirectory() named after the URI's last segment, numbered when a file or an
	 * item of this map already uses that name.
	 */
	public synchronized String createPath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		// Characters other than letters, digits, dot, underscore and hyphen become underscores. A
		// last segment "My Song.mp3" gives "My_Song.mp3", split into base "My_Song" and extension
		// ".mp3". A leading dot is not taken as an extension separator.
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// Counts up until neither the disk nor this map claims the name: My_Song-1.mp3, then
		// My_Song-2.mp3 and so on. isPathUsed relies on the lock this synchronized method holds.
		for (int n = 1; file.exists() || isPathUsed(file.getPath()); n++) {
			file = new File(getDirectory(), base + "-" + n + extension);
		}
		return file.getPath();
	}

	public synchronized CacheItem.CacheStatus getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	public void setItemStatus(String key, CacheItem.CacheStatus status) {
		synchronized (this) {
			// Unlike the other setters, this notifies even when the status is unchanged.
			obtain(key).status = status;
		}
		notifyChange(key, status);
	}

	public void setFlag(String key, boolean flag) {
		CacheItem.CacheStatus changed = null;
		synchronized (this) {
			CacheItem item = obtain(key);
			if (item.permanent != flag) {
				item.permanent = flag;
				changed = item.status;
			}
		}
		notifyChange(key, changed);
	}

	public void setProgress(String key, int progress) {
		CacheItem.CacheStatus changed = null;
		synchronized (this) {
			CacheItem item = obtain(key);
			if (item.progress != progress) {
				item.progress = progress;
				changed = item.status;
			}
		}
		notifyChange(key, changed);
	}

	/** A copy of the item, or an empty item for an untracked key. */
	public synchronized CacheItem getCacheItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? copyOf(item) : CacheItem.empty();
	}

	/** Writes every item to the file. */
	public void save(File file) throws IOException {
		// The snapshot is taken under the map's lock, so writing to disk never blocks setters on
		// this map.
		Map<String, CacheItem> snapshot = copyItems();
		synchronized (AudioCacheMap.class) {
			DataOutputStream out = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(file)));
			try {
				// Layout is the version, the item count, then for each item its key, status name,
				// permanent flag, path and progress; load must read the fields in exactly this
				// order.
				out.writeInt(FILE_VERSION);
				out.writeInt(snapshot.size());
				for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
					CacheItem item = entry.getValue();
					out.writeUTF(entry.getKey());
					out.writeUTF(item.status.name());
					out.writeBoolean(item.permanent);
					out.writeUTF(item.fileName);
					out.writeInt(item.progress);
				}
			} finally {
				out.close();
			}
		}
	}

	/** Reads a map written by save(); it has no listeners. */
	public static AudioCacheMap load(File file) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		synchronized (AudioCacheMap.class) {
			DataInputStream in = new DataInputStream(
					new BufferedInputStream(new FileInputStream(file)));
			try {
				if (in.readInt() != FILE_VERSION) {
					throw new IOException("Not a cache file: " + file);
				}
				// A file shorter than its count promises ends in an EOFException, which reaches
				// the caller as an IOException.
				for (int count = in.readInt(); count > 0; count--) {
					String key = in.readUTF();
					CacheItem item = new CacheItem();
					item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
					item.permanent = in.readBoolean();
					item.fileName = in.readUTF();
					item.progress = in.readInt();
					map.items.put(key, item);
				}
			} catch (IllegalArgumentException e) {
				throw new IOException("Not a cache file: " + file, e);
			} finally {
				in.close();
			}
		}
		return map;
	}

	/**
	 * The caller must hold the lock; never returns null.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * The caller must hold the lock; this scans every item linearly.
	 */
	private boolean isPathUsed(String path) {
		for (CacheItem item : items.values()) {
			if (item.fileName.equals(path)) {
				return true;
			}
		}
		return false;
	}

	private synchronized Map<String, CacheItem> copyItems() {
		Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copy.put(entry.getKey(), copyOf(entry.getValue()));
		}
		return copy;
	}

	private static CacheItem copyOf(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.status = item.status;
		copy.permanent = item.permanent;
		copy.fileName = item.fileName;
		copy.progress = item.progress;
		return copy;
	}

	/** Tells the status listener; a null status means nothing changed. */
	private void notifyChange(String key, CacheItem.CacheStatus status) {
		StatusCallback listener = statusListener;
		if (listener != null && status != null) {
			listener.onStatusChanged(key, status);
		}
	}
}
