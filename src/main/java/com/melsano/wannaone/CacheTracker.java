package com.melsano.wannaone;

/**
 * Type of the screens' cache-tracking field. The screens only ever clear that field when the
 * cache service disconnects, so the type has no members.
 */
public class CacheTracker {
}
