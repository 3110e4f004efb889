/*
 * Lists the states a playlist step can report: loading, expanding and saving, each with its
 * outcomes, plus UNKNOWN.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

/**
 * Outcome of the playlist manager's last step.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
