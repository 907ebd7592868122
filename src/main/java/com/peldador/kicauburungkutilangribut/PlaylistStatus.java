/*
 * Constants are grouped by phase: loading, expanding and saving. Renaming a constant makes valueOf
 * throw for values stored under its old name.
 */
package com.peldador.kicauburungkutilangribut;

/**
 * What a playlist manager last did with its playlist. The managers store it in their preferences
 * and broadcast it by name(); the screens read it back with valueOf.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
