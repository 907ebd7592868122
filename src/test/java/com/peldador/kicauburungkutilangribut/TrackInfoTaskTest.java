package com.peldador.kicauburungkutilangribut;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.peldador.kicauburungkutilangribut.stubs.StreamServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * Holds, in arrival order, TrackInfo or null from the tag tasks, TrackInfo2 from onMetadata,
	 * and "url code" strings from onError.
	 */
	private final List<Object> results = new ArrayList<>();
	private StreamServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	@Test
	public void fileTagsReachTheCallback() throws Exception {
		String path = "/sdcard/Music/kutilang.mp3";
		addTags(DataSource.toDataSource(path));
		// The shadow throws for this path, and the task is expected to pass null to its callback.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException());

		finish(new FileInfoTask(results::add).execute(path));
		finish(new FileInfoTask(results::add).execute("/sdcard/broken.mp3"));

		assertTags((TrackInfo) results.get(0));
		assertNull(results.get(1));
	}

	@Test
	public void assetTagsReachTheCallbackAndTheAssetIsClosed() throws Exception {
		File file = File.createTempFile("kicau", ".mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[100]);
		}
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 10, 80);
		addTags(DataSource.toDataSource(asset.getFileDescriptor(), 10, 80));

		finish(new AssetMetadataTask(results::add).execute(asset));

		assertTags((TrackInfo) results.get(0));
		// The descriptor is invalid afterwards only if the task closed the asset.
		assertFalse(asset.getFileDescriptor().valid());
	}

	@Test
	public void statusPageIsParsedIntoTheFields() throws Exception {
		// The title has a trailing space that the parsed song title is expected to drop.
		server = new StreamServer(0, "Kutilang - Kicau, ribut ", 100);
		// One listener has come and gone.
		new URL(streamUri()).openStream().close();

		finish(metadataTask().execute(streamUri()));

		assertEquals(1, results.size());
		TrackInfo2 info = (TrackInfo2) results.get(0);
		// Expected: 0 current listeners after the close, online 1, a peak of 1, a maximum of 100,
		// 1 unique listener, and a bitrate of 64.
		assertEquals(Arrays.asList(0, 1, 1, 100, 1, 64), Arrays.asList(info.currentListeners, info.online,
				info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		assertEquals("Kutilang - Kicau, ribut", info.getSongTitle());
	}

	@Test
	public void failuresGiveTheErrorCodeThenTheEmptyResult() throws Exception {
		// A plain web server answers the status request with a page of its own.
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", exchange -> {
			byte[] body = "<html><body>It works!</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		web.start();
		// Uri of the ";stream.mp3" form, as used with the stream server, but here it points at a
		// plain page.
		String uri = "http://127.0.0.1:" + web.getAddress().getPort() + "/;stream.mp3";
		finish(metadataTask().execute(uri));
		// A page that is not a status page gives code -3, and the task then still delivers
		// TrackInfo2.empty().
		assertEquals(Arrays.asList(uri + " -3", TrackInfo2.empty()), results);

		web.stop(0);
		results.clear();
		finish(metadataTask().execute(uri));
		// With the server stopped the connection fails, giving code -1 and again the empty result.
		assertEquals(Arrays.asList(uri + " -1", TrackInfo2.empty()), results);
	}

	@Test
	public void cancelledTaskPassesNothing() throws Exception {
		server = new StreamServer(0, "Kutilang", 100);
		MetadataTask task = metadataTask();
		// get returns once the background work is done, but the result is still posted to the main
		// looper.
		task.execute(streamUri()).get(20, TimeUnit.SECONDS);

		// The result waits for the main thread when the screen cancels.
		task.cancel(true);
		// AsyncTask checks for cancellation when it delivers the result, so a cancel before the
		// looper runs means onMetadata is never called.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(results.isEmpty());
	}

	private MetadataTask metadataTask() {
		return new MetadataTask(new MetadataTask.Listener() {
			@Override
			public void onMetadata(TrackInfo2 info) {
				results.add(info);
			}

			@Override
			public void onError(String url, int code) {
				results.add(url + " " + code);
			}
		});
	}

	private String streamUri() {
		return "http://127.0.0.1:" + server.getPort() + "/;stream.mp3";
	}

	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// Bounded so that a stalled task fails the test after 20 seconds instead of hanging.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void addTags(DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Kicau Kutilang");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Kutilang");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Kicau Burung");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");
	}

	private static void assertTags(TrackInfo tags) {
		assertEquals(Arrays.asList("Kicau Kutilang", "Kutilang", "Kicau Burung", "2019"),
				Arrays.asList(tags.title, tags.artist, tags.album, tags.year));
	}
}
