/*
 * Exercises AudioCacheService against a local HTTP server that serves one fixed block of random
 * bytes, and records the service's local broadcasts to check its answers. Each test gets a service
 * pointed at INDEX through startCache, then drives downloads, deletes, cancels and index merges.
 * Services that the app starts are run by hand through runNextService, since Robolectric only
 * records them. await polls a condition while idling the main looper, so broadcasts and posted
 * work are delivered between checks. tearDown releases any held response, stops the server,
 * destroys every service built and clears the shared index map, so no test sees another's state.
 */
package com.peldador.kicauburungkutilangribut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The index file the service is pointed at. The static map kept under this name is cleared
	 * after each test.
	 */
	private static final String INDEX = "audio_cache.dat";
	/**
	 * Holds 100000 bytes filled from a fixed seed, so every run serves the same content and a
	 * downloaded copy can be compared byte for byte.
	 */
	private static final byte[] SONG = new byte[100000];

	static {
		new Random(1).nextBytes(SONG);
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keeps every service controller built so tearDown can destroy them. deletesACachedTrack
	 * removes the first one to destroy it early.
	 */
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();
	/**
	 * Holds the broadcasts received, in arrival order. answer searches them by action suffix.
	 */
	private final List<Intent> answers = new ArrayList<>();
	/**
	 * Holds the slow.mp3 response after its first 1000 bytes until counted down. That gives a test
	 * a window in which the item sits in DOWNLOADING.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			answers.add(intent);
		}
	};
	private HttpServer server;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and url reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// broken.mp3 answers 500 and .html paths are sent as text/html, the two refusals the
			// failure test expects. Every other path is a 200 with audio/mpeg.
			int code = path.equals("/broken.mp3") ? 500 : 200;
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The declared length is always the full array, even for the 500, so every path sends
			// the whole body.
			exchange.sendResponseHeaders(code, SONG.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first 1000 bytes are flushed before any wait, so the downloader sees data
				// and can reach DOWNLOADING while slow.mp3 is still held.
				out.write(SONG, 0, 1000);
				out.flush();
				if (path.equals("/slow.mp3")) {
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(SONG, 1000, SONG.length - 1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		// With the default category in the filter, intents that carry it still match. The actions
		// cover every answer the tests wait for.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"ERROR", "SAVED", "LOADED", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
			filter.addAction("com.peldador.kicauburungkutilangribut.AudioCache.broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// No index file has been saved yet at this point, so the first load answers ERROR.
		cache = startCache("ERROR");
	}

	@After
	public void tearDown() {
		// Counting down first frees a slow response still held, so stopping the server is not left
		// waiting on it.
		release.countDown();
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		for (ServiceController<? extends Service> service : services) {
			service.destroy();
		}
		// Clearing the static map makes the next service read INDEX from its file rather than
		// reuse this test's entries.
		AudioCacheService.putCacheMap(INDEX, null);
	}

	/** A cache service on INDEX, as the screens set it up, once its index load is answered. */
	private AudioCacheService startCache(String answer) throws Exception {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		// Earlier start requests are dropped so runNextService picks up the load that
		// setCurrentFile starts.
		shadowOf(app).clearStartedServices();
		controller.get().setCurrentFile(INDEX);
		// The load runs in a separately started service and answers by broadcast. The answer is
		// then cleared so a test sees only its own answers.
		runNextService();
		answer(answer);
		answers.clear();
		return controller.get();
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** Runs the next service the app started, as Android would. */
	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> runNextService() throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		// The service class comes from the intent's component, so one helper runs whichever
		// loader, saver or downloader the app started. create then startCommand follows a real
		// start.
		ServiceController<? extends Service> service = Robolectric.buildService(
				(Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 0);
		services.add(service);
		return service;
	}

	/** Runs the downloader that a download started, after the start the service gives itself. */
	private ServiceController<? extends Service> runDownloader() throws Exception {
		// Started and not only bound, the service outlives the screens that leave during a download.
		assertEquals("com.peldador.kicauburungkutilangribut.AudioCache.action.START", shadowOf(app).getNextStartedService().getAction());
		return runNextService();
	}

	private void await(Callable<Boolean> done) throws Exception {
		// Gives up after ten seconds. Each round sleeps 5 ms to let background threads work, then
		// idles the main looper to deliver broadcasts and posted callbacks.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent answer(String action) throws Exception {
		// Returns the first broadcast in answers whose action ends with the given name. Tests
		// clear answers first where an older one could match.
		await(() -> answers.stream().anyMatch(a -> a.getAction().endsWith("." + action)));
		return answers.stream().filter(a -> a.getAction().endsWith("." + action)).findFirst().get();
	}

	/**
	 * Waits until the item leaves QUEUED and DOWNLOADING, so the returned state is the outcome.
	 * download must return true, which the foreground test shows needs a non-empty uri and caching
	 * enabled.
	 */
	private CacheItem.CacheState downloadAndAwait(String uri) throws Exception {
		assertTrue(cache.download(uri));
		runDownloader();
		await(() -> cache.getCacheItem(uri).state != CacheItem.CacheState.QUEUED
				&& cache.getCacheItem(uri).state != CacheItem.CacheState.DOWNLOADING);
		return cache.getCacheItem(uri).state;
	}

	@Test
	public void downloadsATrackIntoTheCacheAndSavesTheIndex() throws Exception {
		String uri = url("song.mp3");
		assertEquals(CacheItem.CacheState.DOWNLOADED, downloadAndAwait(uri));
		CacheItem item = cache.getCacheItem(uri);
		assertTrue(item.downloaded);
		assertEquals(cache.getCachePath(uri), cache.getCachePath(item.fileName));
		assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getCachePath(uri)).toPath()));
		// The service leaves the foreground once no download remains.
		assertTrue(shadowOf(cache).isForegroundStopped());

		// The last download done, the changed index goes to the saver; a new service loads it back.
		runNextService();
		assertEquals(INDEX, answer("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		// Clearing the static map forces the new service to read INDEX from its file, so its
		// LOADED answer proves the save.
		AudioCacheService.putCacheMap(INDEX, null);
		AudioCacheService reloaded = startCache("LOADED");
		assertTrue(reloaded.getCacheItem(uri).downloaded);
		assertEquals(cache.getCachePath(uri), reloaded.getCachePath(uri));
	}

	@Test
	public void startDownloadEntersTheForegroundOnlyForADownload() throws Exception {
		String uri = url("song.mp3");
		// An empty uri and a disabled cache are both refused, and neither puts the service in the
		// foreground.
		assertFalse(cache.download(""));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("audio_cache_enabled", false).commit();
		assertFalse(cache.download(uri));
		assertNull(shadowOf(cache).getLastForegroundNotification());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("audio_cache_enabled", true).commit();

		downloadAndAwait(uri);
		// A second download of a cached uri still returns true and answers ALREADY_IN_CACHE naming
		// the uri.
		assertTrue(cache.download(uri));
		assertEquals(uri, answer("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deletesACachedTrack() throws Exception {
		String uri = url("song.mp3");
		downloadAndAwait(uri);
		File file = new File(cache.getCachePath(uri));
		assertTrue(cache.deleteCached(uri));
		answer("DELETED");
		assertFalse(file.exists());
		assertFalse(cache.getCacheItem(uri).downloaded);
		// Deleting keeps the item in the index, marked not downloaded and back to READY.
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);

		// A delete that ends after the service is recorded in its index all the same.
		answers.clear();
		// Old starts and answers are dropped so the next downloader and DELETED answer are this
		// round's.
		shadowOf(app).clearStartedServices();
		downloadAndAwait(uri);
		assertTrue(cache.deleteCached(uri));
		// The first controller is the cache service from setUp. Destroying it before the answer
		// arrives shows the delete still reaches the static map for INDEX.
		services.remove(0).destroy();
		answer("DELETED");
		assertFalse(AudioCacheService.getCacheMap(INDEX).isDownloaded(uri));
	}

	@Test
	public void cancelsADownload() throws Exception {
		String uri = url("slow.mp3");
		cache.download(uri);
		ServiceController<? extends Service> downloader = runDownloader();
		// The cancel is sent only once the item is DOWNLOADING, which the held slow.mp3 response
		// keeps it in.
		await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
		cache.cancelDownload(uri);
		// The cancel reaches the running downloader as a new start command on the same controller,
		// before the response is released.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		release.countDown();
		// After release, the downloader acts on the cancel and leaves neither the file nor its
		// .part copy.
		await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(cache.getCachePath(uri)).exists());
		assertFalse(new File(cache.getCachePath(uri) + ".part").exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void reportsRefusedAndFailedDownloads() throws Exception {
		for (String name : new String[] {"page.html", "broken.mp3"}) {
			String uri = url(name);
			answers.clear();
			// Each name starts from empty answers and no pending starts, so the ERROR found
			// belongs to this uri.
			shadowOf(app).clearStartedServices();
			assertEquals(CacheItem.CacheState.ERROR, downloadAndAwait(uri));
			Intent error = answer("ERROR");
			assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
			assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE),
					error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(name.endsWith(".html") ? "text/html" : "500"));
			assertFalse(new File(cache.getCachePath(uri)).exists());
		}
	}

	@Test
	public void recordsADownloadInTheIndexItWasStartedFor() throws Exception {
		String uri = url("slow.mp3");
		cache.download(uri);
		runDownloader();
		await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
		// The current index changes mid-download, yet the finished download must still be recorded
		// in INDEX.
		cache.setCurrentFile("other.dat");
		shadowOf(app).clearStartedServices();
		release.countDown();

		// Finished under another current index, the download goes to the updater for INDEX.
		await(() -> shadowOf(app).peekNextStartedService() != null);
		runNextService();
		assertEquals(uri, answer("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertTrue(shadowOf(cache).isForegroundStopped());
		AudioCacheService.putCacheMap(INDEX, null);
		assertTrue(startCache("LOADED").getCacheItem(uri).downloaded);
	}

	@Test
	public void mergesAScreensIndexIntoTheCurrentOne() throws Exception {
		String uri = url("song.mp3");
		// A screen's own index, saved under its own file, marks the uri downloaded, while the
		// current entry only streams.
		AudioCacheMap screens = new AudioCacheMap(null);
		screens.setPath(uri, screens.createPath(uri));
		screens.setDownloaded(uri, true);
		screens.save(app.getFileStreamPath("Audio1_cache.dat"));
		cache.setStatus(uri, CacheItem.CacheState.STREAMING);

		// The screen's downloaded entry outlives the current one that has no file.
		cache.mergeAndDelete("Audio1_cache.dat");
		runNextService();
		answer("LOADED");
		assertTrue(cache.getCacheItem(uri).downloaded);
		assertEquals(screens.getPath(uri), cache.getCachePath(uri));
		// The screen's file is deleted after the merge on another thread, hence the wait.
		await(() -> !app.getFileStreamPath("Audio1_cache.dat").exists());
	}
}
