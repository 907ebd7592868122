/*
 * Starts SetRingtoneService with an AudioItem, a folder and a ringtone type, and collects the
 * local broadcasts it answers with. For a remote track, served by a loopback HTTP server, the test
 * expects one RINGTONE_SET broadcast. It also expects the downloaded bytes to be written to the
 * new media entry, that entry to be marked as a ringtone, and its uri to be stored as the default
 * ringtone. For a live stream it expects one ERROR broadcast and no change to the alarm setting.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The service's action and extra names all share this prefix.
	 */
	private static final String PREFIX = "com.peldador.kicauburungkutilangribut.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// Broadcasts carrying the default category still match, since every category of an intent
		// must be in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		}, filter);
	}

	/**
	 * The folder extra is fixed to "sounds"; the type is a RingtoneManager constant.
	 */
	private void setSound(AudioItem item, int type) throws InterruptedException {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "AUDIO_FOLDER", "sounds").putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// The copy runs on the service's worker thread; its answer is posted to the main thread.
		for (int i = 0; i < 500 && received.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
	}

	@Test
	public void remoteTrackBecomesTheDefaultRingtone() throws Exception {
		final byte[] sound = {1, 2, 3, 4, 5};
		// Port 0 binds a free loopback port; the handler sends five fixed bytes with their exact
		// length.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/kutilang.mp3", exchange -> {
			exchange.sendResponseHeaders(200, sound.length);
			exchange.getResponseBody().write(sound);
			exchange.close();
		});
		server.start();
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		// Robolectric's resolver numbers the service's first insert 1.
		Uri stored = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// Whatever the service writes to the stored uri lands in copy, so the download can be
		// compared byte for byte.
		resolver.registerOutputStream(stored, copy);

		try {
			setSound(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/kutilang.mp3",
					"Kutilang", "", AudioItem.Source.REMOTE), RingtoneManager.TYPE_RINGTONE);
		} finally {
			// The server is stopped in finally so that a failing wait does not leave the port
			// open.
			server.stop(0);
		}

		assertEquals("[" + PREFIX + "RINGTONE_SET]", received.toString());
		assertArrayEquals(sound, copy.toByteArray());
		// The default ringtone setting must hold the uri of the entry the service inserted.
		assertEquals(stored.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		assertEquals(Boolean.TRUE, resolver.getInsertStatements().get(0).getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
	}

	@Test
	public void liveStreamIsRefused() throws Exception {
		// The item is a LIVE stream asked for as an alarm. The test expects only ERROR and expects
		// the alarm setting to stay unset.
		setSound(new AudioItem("http://127.0.0.1:1/live", "Radio", "", AudioItem.Source.LIVE), RingtoneManager.TYPE_ALARM);
		assertEquals("[" + PREFIX + "ERROR]", received.toString());
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
	}
}
