/*
 * Has a single method, which receives the key and the new status.
 */
package com.melsano.wannaone;

/**
 * Told about every status change of a cache item.
 */
public interface StatusCallback {
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
