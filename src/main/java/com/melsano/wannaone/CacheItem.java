/*
 * A mutable record of one cached URI's status, cache file and saved playback position; a new item
 * starts as NONE with an empty file name.
 */
package com.melsano.wannaone;

/**
 * One entry of an {@link AudioCacheMap}: the state of a URI and the file it is cached in.
 */
public class CacheItem {

	public enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheStatus	status		= CacheStatus.NONE;
	/** The file at fileName holds the whole download. */
	public boolean		permanent;
	/** Full path of the cached file, or "". */
	public String		fileName	= "";
	/** Stored playback position in milliseconds. */
	public int			progress;

	/**
	 * Each call returns a new object, so callers can change it without affecting other items.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
