/*
 * Applies one finished download to a cache index from a background worker, running in the
 * foreground as AudioCacheSaver does. The registered map is preferred, so its statusListener sees
 * the change; only when none is registered is the file read, changed and written back.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in an index that is not the service's current one.
 * The map for AUDIO_CACHE_FILENAME (registered, or read from its file) gets KEY marked downloaded
 * at PATH and is saved. Broadcasts SAVED, CANCELLED when that index no longer exists, or ERROR,
 * echoing the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// The index is named by AUDIO_CACHE_FILENAME, not FILENAME, so this request is told apart
		// from the loader and saver requests.
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.KEY");
		final File file = getFileStreamPath(fileName);
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (null == map) {
				// load throws FileNotFoundException when the index file is gone, which becomes
				// CANCELLED; other read or write failures give ERROR. The FileNotFoundException
				// catch must stay first, as it is an IOException.
				map = AudioCacheMap.load(file);
			}
			// The path is set before the flags, so getPath is already correct when a listener
			// hears DOWNLOADED; each setter fires statusListener on a registered map.
			map.setPath(key, intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// Saved even for a registered map, so the file is up to date before the broadcast goes
			// out.
			map.save(file);
		} catch (FileNotFoundException e) {
			result = "CANCELLED";
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
				"com.peldador.kicauburungkutilangribut.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
