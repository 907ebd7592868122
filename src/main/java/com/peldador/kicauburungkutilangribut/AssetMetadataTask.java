/*
 * Reads the tags of one asset track off the main thread with a MediaMetadataRetriever and hands
 * the TrackInfo, or null, to the callback once done.
 */
package com.peldador.kicauburungkutilangribut;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track packed in the app's assets; execute(AssetFileDescriptor), closed after reading. */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		AssetFileDescriptor asset = assets[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset descriptor can point into the
			// middle of the packed APK rather than at a file of its own.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Not a media file: the dialog shows no tags.
			return null;
		} finally {
			// Runs on every path, so the retriever and the descriptor are both freed.
			release(retriever);
			try {
				asset.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo tags) {
		callback.onTrackInfo(tags);
	}
}
