/*
 * Names the phases of loading, expanding and saving a playlist, each with an in-progress value and
 * its outcomes, plus UNKNOWN.
 */
package com.melsano.wannaone;

/**
 * State of a playlist manager. It is stored in the preferences by name() and read back with
 * valueOf, so the constant names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
