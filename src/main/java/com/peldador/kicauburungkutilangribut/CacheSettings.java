/*
 * Reads two boolean switches from the application's default shared preferences on every call, so a
 * changed preference applies at the next read.
 */
package com.peldador.kicauburungkutilangribut;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/**
 * The audio cache switches, read from the app's default preferences: caching is on and the
 * automatic restart of queued downloads is off until a preference says otherwise.
 */
public final class CacheSettings {
	public static boolean isCacheEnabled() {
		return prefs().getBoolean("audio_cache_enabled", true);
	}

	public static boolean isAutoDownloadEnabled() {
		return prefs().getBoolean("audio_cache_auto_download", false);
	}

	private static SharedPreferences prefs() {
		// Uses the application context, so callers need no Context of their own.
		return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
	}
}
