/*
 * A plain enum with no state; STREAM has ordinal 0 and CACHE has 1.
 */
package com.melsano.wannaone;

/**
 * How tracks are played: streamed from the network, or from a file downloaded to the cache.
 */
public enum PlaybackMode {
    STREAM,
    CACHE
}
