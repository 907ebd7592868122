/*
 * The single method lets a lookup task hand its tags back to the screen that started it.
 */
package com.peldador.kicauburungkutilangribut;

/**
 * Gets the tags of a file or asset track from FileInfoTask or AssetMetadataTask, on the main
 * thread. tags is null when the track could not be read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo tags);
}
