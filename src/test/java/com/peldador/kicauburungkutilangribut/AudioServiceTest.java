/*
 * Drives AudioService directly by calling onStartCommand with action intents and idling the main
 * looper. ShadowMediaPlayer is given media info so each remote file reports a 10 s duration and
 * prepares without delay. The service's local broadcasts are collected in received, from which
 * states and last read the playback states and the latest broadcast of a kind. Time passes only
 * through idleFor, so positions and track ends come out exact. Later tests start each screen's
 * playlist manager service to check how the player waits for, loads and adopts the lists those
 * managers produce.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Package prefix shared by every action, extra and broadcast name the tests build.
	 */
	private static final String PREFIX = "com.peldador.kicauburungkutilangribut.";
	/**
	 * Three remote uris that are never fetched; each is known only to the shadow media player.
	 */
	private static final String[] FILES = {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3"};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast in arrival order. It is never cleared, since each test gets a new instance.
	 */
	private final List<Intent> received = new ArrayList<>();
	private AudioService service;
	/**
	 * The list handed to the service in setUp. Tests read its current index and state to see what
	 * the service changed.
	 */
	private Playlist playlist;

	@Before
	public void setUp() {
		for (String file : FILES)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(10000, 0));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(PREFIX + "broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Only created, never started, so each test drives onStartCommand itself.
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = playlist("AudioTest/playlist");
		service.setPlaylist(playlist);
	}

	private static Playlist playlist(String id) {
		// The second title is empty, which the play test relies on to see the uri shown instead.
		return new Playlist.PlaylistBuilder(id, "Test").addTracks(FILES, new String[] {"A", "", "C"},
				new String[] {"", "", ""}, new String[] {"remote", "remote", "remote"}).build();
	}

	/**
	 * A negative index leaves TRACK_INDEX out, for actions on the current track. Idling then
	 * delivers the broadcasts and prepare callbacks before the asserts.
	 */
	private void start(String action, int index) {
		Intent intent = new Intent(PREFIX + "audio.action." + action);
		if (index >= 0)
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		shadowOf(getMainLooper()).idle();
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : received)
			if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction()))
				states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
		return states;
	}

	/**
	 * Keeps overwriting so the latest match wins. Gives null when none was sent.
	 */
	private Intent last(String broadcast) {
		Intent found = null;
		for (Intent intent : received)
			if ((PREFIX + "broadcast." + broadcast).equals(intent.getAction()))
				found = intent;
		return found;
	}

	@Test
	public void playBroadcastsPlayingAndReportsPosition() {
		start("PLAY", 1);
		// Prepare finishes within the same idle, so one start yields both states.
		assertEquals("[Preparing, Playing]", states().toString());
		assertNotNull(last("TRACK_CHANGED"));
		// A track without a title is shown by its uri.
		assertEquals(FILES[1], last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		// 2500 ms of looper time gives exactly 2500 ms of position, because the shadow player's
		// clock follows the looper.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(2500, service.getPosition());
		assertEquals(10000, service.getDuration());
		service.seekTo(4000);
		shadowOf(getMainLooper()).idle();
		assertEquals(4000, last("POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
	}

	@Test
	public void cachedTrackPlaysFromItsCopy() {
		AudioCacheMap cache = new AudioCacheMap(null);
		// Marks FILES[1] as downloaded at its cache path and gives that path a 5000 ms duration.
		// Playing from the copy then shows as 5000 instead of 10000.
		cache.setPath(FILES[1], cache.createPath(FILES[1]));
		cache.setDownloaded(FILES[1], true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(FILES[1])), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The service reads the static map kept under this name. The finally clears it so other
		// tests stream.
		AudioCacheService.putCacheMap("audio_cache.dat", cache);
		try {
			start("PLAY", 0);
			// FILES[0] has no cache entry, so it streams.
			assertTrue(service.isStreaming());
			start("PLAY", 1);
			assertEquals(5000, service.getDuration());
			assertFalse(service.isStreaming());
		} finally {
			AudioCacheService.putCacheMap("audio_cache.dat", null);
		}
	}

	@Test
	public void pauseHoldsThePositionAndPlayResumes() {
		start("PLAY", 0);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		start("PAUSE", -1);
		assertTrue(service.isPaused());
		assertTrue(shadowOf(service).isForegroundStopped());
		// Three more seconds while paused leave the position at 1000.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(1000, service.getPosition());

		start("PLAY", 0);
		// Resuming goes straight to Playing without another Preparing and keeps the position.
		assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
		assertEquals(1000, service.getPosition());
	}

	@Test
	public void nextAndPreviousChangeTrack() {
		start("PLAY", 0);
		start("NEXT", -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(FILES[1], service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
		start("PREVIOUS", -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(FILES[0], service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}

	@Test
	public void trackEndAdvancesByRepeatMode() {
		// OFF: the next track, and a stop after the last one.
		start("PLAY", 1);
		// 10001 ms passes the 10000 ms end of FILES[1], so playback moves to FILES[2]. Another
		// 10001 ms ends the last track, which stops under OFF.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10001));
		assertEquals(FILES[2], service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10001));
		assertTrue(service.isStopped());

		// ONE_TRACK: the same track again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Restarting the last track under ONE_TRACK makes its end replay it.
		start("PLAY", 2);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10001));
		assertEquals(FILES[2], service.getCurrentItem().uri);
		assertTrue(service.isPlaying());

		// ALL_TRACKS: from the last track back to the first.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// The mode set during playback applies at the next track end, wrapping from index 2 to
		// index 0.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10001));
		assertEquals(FILES[0], service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}

	@Test
	public void stopReleasesTheTrack() {
		start("PLAY", 0);
		start("STOP", -1);
		assertEquals("Stopped", states().get(states().size() - 1));
		assertFalse(service.hasTrack());
		// With no track held, position and duration both read -1.
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void unplayableSourceReportsError() {
		// The shadow player throws when this source is set. The error message uses the track's
		// title C.
		ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[2]), new IOException("bad file"));
		start("PLAY", 2);
		assertEquals("Unable to play C", last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	/** A PLAY for a list the service lacks, as a screen sends it to play after a download. */
	private void playFromOtherPlaylist() {
		// A service intent with a marker action, wrapped in the PendingIntent so the test can see
		// the player start it.
		Intent load = new Intent(app, AudioService.class).setAction("load");
		service.onStartCommand(new Intent(PREFIX + "audio.action.PLAY")
				.putExtra(PREFIX + "extra.TRACK_INDEX", 2)
				.putExtra(PREFIX + "extra.PLAYLIST_ID", "Other/playlist")
				.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", PREFIX + "Other.PlaylistManager.")
				.putExtra(PREFIX + "extra.TITLE", "C")
				.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		shadowOf(getMainLooper()).idle();
		// The player starts the load intent and waits in Preparing with the requested title before
		// any list is there.
		assertEquals("load", shadowOf(app).getNextStartedService().getAction());
		assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
		assertEquals("C", service.getTrackTitle());
	}

	@Test
	public void playRequestForAnotherPlaylistWaitsForItsManager() {
		playFromOtherPlaylist();
		// A list with a different id is passed over. Only the one whose id matches the request
		// replaces the player's list, and playback starts at index 2.
		AudioService.onPlaylistLoaded(playlist("Unrelated"));
		Playlist other = playlist("Other/playlist");
		AudioService.onPlaylistLoaded(other);
		shadowOf(getMainLooper()).idle();
		assertTrue(service.getPlaylist() == other);
		assertEquals(FILES[2], service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}

	@Test
	public void playlistThatFailsToLoadReportsError() {
		playFromOtherPlaylist();
		// Sends the failure broadcast under the Other manager's prefix, as given in the request.
		// The player then reports an error and stops.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "Other.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(getMainLooper()).idle();
		assertEquals("Unable to play C", last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	@Test
	public void managersReportAnUnreadableSavedListAsAnErrorLoading() throws Exception {
		// Every screen's manager, each given the same unreadable file.
		String[] screens = {"Audio485584", "Audio485599", "Audio485604", "Audio485612", "Audio485616", "Audio485666"};
		List<String> statuses = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String screen : screens)
			filter.addAction(PREFIX + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
			}
		}, filter);
		try (FileOutputStream out = app.openFileOutput("Unreadable_playlist.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes());
		}
		for (int i = 0; i < screens.length; i++) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> manager = (Class<? extends Service>) Class.forName(PREFIX + screens[i] + "_PlaylistManager");
			// Each manager's LOAD action uses its screen's prefix while the extras share the
			// PlaylistManager prefix. Each answers with its own PLAYLIST_NOT_LOADED broadcast.
			Robolectric.buildService(manager, new Intent(PREFIX + screens[i] + ".PlaylistManager.action.LOAD", null, app, manager)
					.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Unreadable_playlist.json")).create().startCommand(0, 1);
			// Waits for this manager's status before starting the next, so statuses stay in screen
			// order.
			for (long end = System.currentTimeMillis() + 10000; statuses.size() <= i; Thread.sleep(5)) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				shadowOf(getMainLooper()).idle();
			}
		}
		assertEquals(Collections.nCopies(screens.length, "ERROR_LOADING"), statuses);
	}

	/** Has a screen's manager expand a list with the player's list's id, as the screen asks it to. */
	private Playlist expand(String screen, Class<? extends Service> manager, Consumer<Playlist> hand,
			Supplier<Playlist> current) throws Exception {
		// An empty list with the player's list id is handed to the manager first. The manager
		// replacing it marks the expansion as done.
		Playlist sparse = new Playlist.PlaylistBuilder(playlist.id, "Test").build();
		hand.accept(sparse);
		// Every manager expands from the Audio485616 arrays, so each builds the same set of
		// tracks.
		Robolectric.buildService(manager, new Intent(PREFIX + screen + ".PlaylistManager.action.EXPAND", null, app, manager)
				.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio485616_track_files)
				.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio485616_track_titles)
				.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio485616_track_descriptions)
				.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio485616_track_types)).create().startCommand(0, 1);
		// The loop does not idle the looper, so the replacement must come from the manager's own
		// work. The idle afterwards lets the player react.
		for (long end = System.currentTimeMillis() + 10000; current.get() == sparse; Thread.sleep(5))
			assertTrue("timed out", System.currentTimeMillis() < end);
		shadowOf(getMainLooper()).idle();
		return current.get();
	}

	@Test
	public void stoppedPlayerTakesTheListThatAManagerExpanded() throws Exception {
		start("PLAY", 0);
		expand("Audio485604", Audio485604_PlaylistManager.class, Audio485604_PlaylistManager::setCurrentPlaylist, Audio485604_PlaylistManager::getCurrentPlaylist);
		// While playing, the player keeps its own list even though a manager expanded one with the
		// same id.
		assertSame(playlist, service.getPlaylist());
		start("STOP", -1);
		// Once stopped, the player takes each manager's expanded list as the very same object.
		assertSame(expand("Audio485584", Audio485584_PlaylistManager.class, Audio485584_PlaylistManager::setCurrentPlaylist, Audio485584_PlaylistManager::getCurrentPlaylist), service.getPlaylist());
		assertSame(expand("Audio485599", Audio485599_PlaylistManager.class, Audio485599_PlaylistManager::setCurrentPlaylist, Audio485599_PlaylistManager::getCurrentPlaylist), service.getPlaylist());
		assertSame(expand("Audio485604", Audio485604_PlaylistManager.class, Audio485604_PlaylistManager::setCurrentPlaylist, Audio485604_PlaylistManager::getCurrentPlaylist), service.getPlaylist());
		assertSame(expand("Audio485612", Audio485612_PlaylistManager.class, Audio485612_PlaylistManager::setCurrentPlaylist, Audio485612_PlaylistManager::getCurrentPlaylist), service.getPlaylist());
		assertSame(expand("Audio485616", Audio485616_PlaylistManager.class, Audio485616_PlaylistManager::setCurrentPlaylist, Audio485616_PlaylistManager::getCurrentPlaylist), service.getPlaylist());
		// This manager keeps its list through setLoadedPlaylist and getLoadedPlaylist rather than
		// the current-playlist pair.
		assertSame(expand("Audio485666", Audio485666_PlaylistManager.class, Audio485666_PlaylistManager::setLoadedPlaylist, Audio485666_PlaylistManager::getLoadedPlaylist), service.getPlaylist());
		assertEquals(4, service.getPlaylist().size());
	}
}
