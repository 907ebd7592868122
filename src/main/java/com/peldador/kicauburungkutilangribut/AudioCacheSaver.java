/*
 * Writes a registered cache index from a background worker and reports through a local broadcast
 * ending in SAVED, CANCELLED or ERROR, with only FILENAME carried back. Each start command first
 * puts the service in the foreground, a helper AudioCacheUpdater shares, so the save runs as a
 * foreground service.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's private files and broadcasts
 * SAVED, or CANCELLED when no map is registered, or ERROR. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The foreground a service started with startForegroundService owes, on its own id. */
	static void startForeground(final Service service) {
		// The id is a resource id, which differs from AudioService's notification id 1, so the two
		// notifications do not replace each other.
		service.startForeground(R.id.audio_cache_save_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.status_saving_cache))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Called before the request is queued, since a service started with startForegroundService
		// must enter the foreground promptly or the platform stops it.
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "SAVED";
		// With no map under that name nothing is written and the file on disk stays as it was.
		if (null == map) {
			result = "CANCELLED";
		} else {
			try {
				map.save(getFileStreamPath(fileName));
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
				"com.peldador.kicauburungkutilangribut.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
	}
}
