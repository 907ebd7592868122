package com.peldador.kicauburungkutilangribut;

import android.content.Context;

/**
 * Stand-in for the usage-analytics service. Nothing is sent anywhere; it only keeps the opt-in state
 * that optIn and optOut set and that isEnabled reports (on until the user opts out).
 */
public final class Analytics {
	private static boolean enabled = true;

	private Analytics() {
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void optIn() {
		enabled = true;
	}

	public static void optOut(final Context context) {
		enabled = false;
	}
}
