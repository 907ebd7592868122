/*
 * Runs MediaMetadataRetriever on a background thread to build a TrackInfo for one file path or
 * uri, then passes it, or null on failure, to the callback on the main thread.
 */
package com.peldador.kicauburungkutilangribut;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track file, given by its path or by its http(s) uri; execute(uri). */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	FileInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A uri with a scheme is read by the media framework; a path is opened as a local file.
			if (uris[0].contains("://"))
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			else
				retriever.setDataSource(uris[0]);
			// The TrackInfo is built while the retriever is still open, before finally releases
			// it.
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Missing, unreachable or not a media file: the dialog shows no tags.
			return null;
		} finally {
			// Runs on every path, failure included, because the retriever holds native resources
			// until released.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo tags) {
		callback.onTrackInfo(tags);
	}
}
