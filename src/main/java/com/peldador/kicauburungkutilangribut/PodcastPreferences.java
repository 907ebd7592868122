/*
 * Reads playback settings through static methods only; the private constructor prevents instances.
 */
package com.peldador.kicauburungkutilangribut;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings, from the default shared preferences. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The "player_type" setting, a PlayerType name; STREAM when unset. */
	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException if the stored text is not the name of a
		// PlayerType constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
