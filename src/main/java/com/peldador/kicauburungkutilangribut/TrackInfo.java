/*
 * Holds four text tags, read once from a MediaMetadataRetriever.
 */
package com.peldador.kicauburungkutilangribut;

import android.media.MediaMetadataRetriever;

/** The title, artist, album and year tags of a file or asset track; null where a tag is absent. */
final class TrackInfo {
	final String title, artist, album, year;

	/** Reads the tags of the source the retriever has been given. */
	TrackInfo(MediaMetadataRetriever retriever) {
		// The retriever must already have its data source; extractMetadata gives null for a
		// missing tag. The caller keeps ownership of the retriever and releases it.
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
