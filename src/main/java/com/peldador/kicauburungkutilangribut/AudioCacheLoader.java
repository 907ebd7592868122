/*
 * Loads a saved cache index on a background worker, one request at a time, and reports the outcome
 * through a local broadcast whose action ends in the result word.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME from the app's private files, registers the map with
 * AudioCacheService.putCacheMap and broadcasts LOADED, or FILE_NOT_FOUND or ERROR. The answer
 * echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "LOADED";
		try {
			// FileNotFoundException is caught before IOException because it is a subclass; an
			// unreadable or damaged index gives ERROR and registers nothing.
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(getFileStreamPath(fileName)));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		// putExtras copies every request extra into the reply, so the receiver can tell which file
		// and mode this answers.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
				"com.peldador.kicauburungkutilangribut.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
