/*
 * Holds a stream's status: the title is fixed at construction, and the number fields are set one
 * by one afterwards.
 */
package com.peldador.kicauburungkutilangribut;

/**
 * What a live stream's server says about the stream: online (non-zero) or not, its listener counts,
 * its bitrate in kbit/s and the song it plays now. MetadataTask fills it from the server's status page.
 */
final class TrackInfo2 {
	/**
	 * Shared by every caller of empty(), so its number fields must not be set.
	 */
	private static final TrackInfo2 EMPTY = new TrackInfo2("");

	/**
	 * These start at 0 and are filled in after the object is created.
	 */
	int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private final String songTitle;

	TrackInfo2(String songTitle) {
		this.songTitle = songTitle;
	}

	/** The one "no status" result; the screens compare it by reference. */
	static TrackInfo2 empty() {
		return EMPTY;
	}

	/** The current song, "" when the server names none. */
	String getSongTitle() {
		return songTitle;
	}
}
