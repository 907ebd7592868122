/*
 * Turns a millisecond count into a label of minutes and seconds.
 */
package com.peldador.kicauburungkutilangribut;

import java.util.Locale;

/** Formats a playback time for the time labels. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss", e.g. 75000 as "1:15"; minutes don't wrap into hours. */
	public static String format(int ms) {
		// Integer division drops partial seconds, so 1999 ms shows as 0:01.
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
