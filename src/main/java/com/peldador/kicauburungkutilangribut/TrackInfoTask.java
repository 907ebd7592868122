/*
 * Gives the file and asset lookups a common AsyncTask base, with no progress values and a shared
 * helper to free their retrievers.
 */
package com.peldador.kicauburungkutilangribut;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the lookups behind a screen's "Track info" dialog. The screen keeps the running task in
 * a field so that cancelling the progress dialog, or leaving the screen, can cancel it. The result
 * reaches the task's listener in onPostExecute, on the main thread; a cancelled task passes nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Frees the retriever of the file and asset tasks once their tags are read. */
	static void release(MediaMetadataRetriever retriever) {
		// The IOException that release can throw is swallowed here, so the tasks can call this
		// from a finally block without handling it.
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to free.
		}
	}
}
