/*
 * Drives the "Kutilang Bersahutan" screen, Audio485616, through the launcher under Robolectric,
 * with real AudioService and AudioCacheService instances whose binders answer the screen's binds.
 * setUp opens the screen for every test and clears the starts it made, so each test's helpers see
 * only the service starts its own actions cause. runPlayer and click deliver recorded AudioService
 * starts to the player, and list() lays the RecyclerView out so rows can be found and menus built.
 * A loopback HttpServer and a StreamServer stand in for remote files and live streams. The last
 * test calls Audio485616_PlaylistManager directly and records its local broadcasts in order.
 */
package com.peldador.kicauburungkutilangribut;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.peldador.kicauburungkutilangribut.stubs.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "Kutilang Bersahutan" screen, opened from the launcher with real player and cache services. */
@RunWith(RobolectricTestRunner.class)
public class Audio485616Test {
	private static final String PREFIX = "com.peldador.kicauburungkutilangribut.";
	/**
	 * Adapter positions of the remote file track, "Kutilang jauh", and the live stream, "Kutilang
	 * live", in the four-track list.
	 */
	private static final int REMOTE = 2, LIVE = 3;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers kept so tearDown can destroy both services.
	 */
	private ServiceController<AudioService> players;
	private ServiceController<AudioCacheService> caches;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio485616> controller;
	private Audio485616 screen;
	private HttpServer web;
	private StreamServer stream;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		players = Robolectric.buildService(AudioService.class).create();
		caches = Robolectric.buildService(AudioCacheService.class).create();
		player = players.get();
		cache = caches.get();
		// The player's bind intent carries its action and class, the cache's only its class; each
		// is paired with the binder the real service returns from onBind(null), so the screen
		// talks to these instances.
		Intent bindPlayer = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class), bindCache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer, bindPlayer.getComponent(), player.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(null));
		// Here the screen is opened before every test, so the services must be wired first.
		open();
	}

	@After
	public void tearDown() {
		// setUp always opened a screen; after a reopen, controller points at the latest one.
		controller.pause().stop().destroy();
		players.destroy();
		caches.destroy();
		// Unregisters the receiver that managerExpandsSavesAndLoadsThePlaylist adds to the
		// app-wide LocalBroadcastManager, so later tests cannot feed it.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(managerReceiver);
		if (web != null)
			web.stop(0);
		if (stream != null)
			stream.stop();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	/** Opens the screen from the launcher's list, as a user does. */
	private void open() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		int position = Arrays.asList(LauncherActivity.SCREENS).indexOf(Audio485616.class);
		// The shadow ListView's click records the launch; the screen is then built from that
		// intent.
		shadowOf((ListView) launcher.findViewById(R.id.screens)).performItemClick(position);
		controller = Robolectric.buildActivity(Audio485616.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		idle();
		// Drops the starts made while setting up, so getNextStartedService later returns only what
		// a test's action caused; setAsRingtoneAsksForStorageThenCopiesTheTrack asserts an empty
		// queue.
		shadowOf(app).clearStartedServices();
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	private RecyclerView list() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measuring and laying out at 480x800 binds the rows, so findViewHolderForAdapterPosition
		// can find each one; this runs on every call, after any change to the adapter.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private AudioItem track(int position) {
		return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
	}

	/** The row's context menu item of the group, or null; selecting it goes to the screen. */
	private MenuItem menuItem(int position, int group) {
		// createContextMenu has the row fill the menu, so the group search sees the entries the
		// screen offers for that track.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		return null;
	}

	private void select(int position, int group) {
		// A false return would mean the screen did not handle the chosen item.
		assertTrue(screen.onContextItemSelected(menuItem(position, group)));
		idle();
	}

	/** Asks for the row's track info and waits for the answer; returns the dialog's view. */
	private View trackInfo(int position) throws Exception {
		assertTrue(screen.onContextItemSelected(menuItem(position, 6)));
		// Waits up to 10 s on the lookup's future, then idles so its result is posted; the
		// progress dialog, id 3, must be gone and the info dialog, id 2, shown.
		screen.trackInfoTask.get(10, TimeUnit.SECONDS);
		idle();
		assertNull(shadowOf(screen).getDialogById(3));
		return shadowOf(screen).getDialogById(2).getWindow().getDecorView();
	}

	/** Hands what the screen started to the player, as Android would; other starts are dropped. */
	private void runPlayer() {
		// Each recorded AudioService start runs on the player in order with start id 1; starts for
		// other services are consumed and dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
				player.onStartCommand(intent, 0, 1);
		idle();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		runPlayer();
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String serve() throws Exception {
		// A loopback server on a free port that answers any path with 4000 zero bytes typed
		// audio/wav, enough for a download to produce a file.
		web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			// The 4000-byte length is declared up front and matches the body written below.
			exchange.sendResponseHeaders(200, 4000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[4000]);
			}
		});
		web.start();
		return "http://127.0.0.1:" + web.getAddress().getPort() + "/kutilang_jauh.wav";
	}

	@Test
	public void listShowsTheTracks() {
		assertEquals("Kutilang Bersahutan", screen.getTitle().toString());
		assertEquals(4, list().getAdapter().getItemCount());
		View row = list().findViewHolderForAdapterPosition(REMOTE).itemView;
		assertEquals("Kutilang jauh", text(row, R.id.row_title));
		assertEquals("A far-off call, to download and keep", text(row, R.id.row_description));
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void playPauseNextAndPrevious() {
		// A row tap starts playback of that row, position 1, once runPlayer hands the start to the
		// player.
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		runPlayer();
		assertTrue(player.isPlaying());
		assertEquals("audio485616/kutilang_menjawab.wav", player.getCurrentItem().uri);
		assertEquals("Kutilang menjawab", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(player.isPlaying());

		click(R.id.next);
		assertEquals("Kutilang jauh", player.getCurrentItem().title);
		click(R.id.prev);
		// From "Kutilang jauh" at position 2, two prevs reach position 0, "Kutilang bersahut".
		click(R.id.prev);
		assertEquals("Kutilang bersahut", player.getCurrentItem().title);

		// Paused, the time blinks while the screen shows.
		click(R.id.pause);
		ScreenTest.blinkFollowsTheScreen(controller);
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		// Two taps from the start: the toast after the second reports all tracks.
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();

		open();
		// Rebuilding the options menu makes its checked items show the modes the new screen read.
		screen.invalidateOptionsMenu();
		idle();
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// The player's modes are checked once a row is played from the reopened screen.
		list().findViewHolderForAdapterPosition(0).itemView.performClick();
		runPlayer();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
	}

	@Test
	public void trackInfoShowsTheTagsOfAFileTrack() throws Exception {
		// The remote track is pointed at the local server, and tags are planted on the DataSource
		// built from that uri, which the retriever will be given.
		track(REMOTE).uri = serve();
		DataSource source = DataSource.toDataSource(track(REMOTE).uri);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Kutilang");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");
		View info = trackInfo(REMOTE);
		assertEquals("Kutilang jauh", text(info, R.id.title_text));
		assertEquals("Kutilang", text(info, R.id.artist_text));
		assertEquals("2019", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusAndAFailedStreamIsNotAskedAgain() throws Exception {
		stream = new StreamServer(0, "Kutilang pagi", 50);
		track(LIVE).uri = "http://127.0.0.1:" + stream.getPort() + "/;stream";
		View info = trackInfo(LIVE);
		// The live title is the track title, a blank line, then the stream's current title.
		assertEquals("Kutilang live" + System.lineSeparator() + System.lineSeparator() + "Kutilang pagi", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("The stream is online"));

		// A stream whose server is gone
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			track(LIVE).uri = "http://127.0.0.1:" + closed.getLocalPort() + "/;stream";
		}
		// A failed status leaves only the track title in the dialog.
		assertEquals("Kutilang live", text(trackInfo(LIVE), R.id.title_text));
		// Asked again, the dialog comes at once, without a lookup.
		select(LIVE, 6);
		assertNull(screen.trackInfoTask);
		assertEquals(View.GONE, shadowOf(screen).getDialogById(2).findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfAnAssetGoesOnAfterARotationWhileTheManagerLoads() throws Exception {
		// The stored status LOADING makes the manager look busy while the lookup starts; the
		// lookup has to outlive the recreate below.
		app.getSharedPreferences(PREFIX + "Audio485616.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
		assertTrue(screen.onContextItemSelected(menuItem(0, 6)));
		screen = controller.recreate().get();
		// Android restores the progress dialog, and so prepares it again; Robolectric leaves that out.
		screen.showDialog(3);
		screen.trackInfoTask.get(10, TimeUnit.SECONDS);
		idle();
		assertEquals("Kutilang bersahut", text(shadowOf(screen).getDialogById(2).getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void missingAssetEndsTheLookupWithAMessage() {
		// A path with no asset behind it makes the lookup end at once with a toast and no progress
		// dialog.
		track(0).uri = "audio485616/missing.wav";
		select(0, 6);
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void setAsRingtoneAsksForStorageThenCopiesTheTrack() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Group 1 on row 1 asks for WRITE_EXTERNAL_STORAGE first and starts nothing until it is
		// granted.
		select(1, 1);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Request code 1 with a granted result resumes the pending request, starting
		// SetRingtoneService for row 1 as a ringtone.
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent copy = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), copy.getComponent().getClassName());
		assertEquals("Kutilang menjawab", ((AudioItem) copy.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(RingtoneManager.TYPE_RINGTONE, copy.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));

		// A live stream has no file to copy.
		select(LIVE, 2);
		assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void shareSendsTheTrackAndItsLink() {
		select(REMOTE, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Kutilang jauh http://127.0.0.1:8000/audio485616/kutilang_jauh.wav", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadAndPlayGoesThroughTheCache() throws Exception {
		// The same uri goes into the track and into the local used by the asserts below.
		String uri = track(REMOTE).uri = serve();
		// The player holds another screen's list, so it loads this one from the file the screen saves.
		player.setPlaylist(new Playlist.PlaylistBuilder("other", "Kicau").build());
		select(REMOTE, 11);

		// The finished download starts the track, from its downloaded copy.
		Audio485616_PlaylistManager manager = Robolectric.buildService(Audio485616_PlaylistManager.class).create().get();
		// Polls for up to 10 s, routing every recorded start on each pass: downloads to a
		// FileDownloader built from the intent, playlist work to the manager and playback to the
		// player, until the player plays.
		long end = System.currentTimeMillis() + 10000;
		while (!player.isPlaying() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				String name = intent.getComponent().getClassName();
				if (name.equals(FileDownloader.class.getName())) {
					// The download start names the cache index file that tearDown clears.
					assertEquals("audio_cache.dat", intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
					Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
				} else if (name.equals(Audio485616_PlaylistManager.class.getName()))
					manager.onHandleIntent(intent);
				else if (name.equals(AudioService.class.getName()))
					player.onStartCommand(intent, 0, 1);
			}
			idle();
		}
		manager.onDestroy();
		assertTrue(new File(cache.getCachePath(uri)).exists());
		assertTrue(player.isPlaying());
		assertEquals(uri, player.getCurrentItem().uri);
		// Not streaming: the player plays the downloaded copy whose file was checked above.
		assertFalse(player.isStreaming());
	}

	@Test
	public void cacheRecordOfAVanishedFileIsClearedWhenTheScreenComesBack() throws Exception {
		String uri = track(REMOTE).uri;
		// Marks as downloaded a file that was never written; bringing the screen back through stop
		// and restart has it check in the background and clear the flag.
		cache.setDownloaded(uri, true);
		controller.pause().stop().restart().resume();
		long end = System.currentTimeMillis() + 10000;
		while (cache.getCacheItem(uri).downloaded && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			idle();
		}
		assertFalse(cache.getCacheItem(uri).downloaded);
	}

	/**
	 * Manager broadcasts received, in arrival order, each as its action's last segment plus any
	 * status.
	 */
	private final List<String> managerNews = new ArrayList<>();
	private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS");
			// Greedy ".*\\." strips everything up to the last dot, so an error broadcast with
			// status CANCELLED_EXPANDING is recorded as "ERROR CANCELLED_EXPANDING".
			managerNews.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
		}
	};

	private void manage(Audio485616_PlaylistManager manager, String action, Intent extras) {
		// Copies the extras into a new intent and sets the action to the manager's prefix +
		// "action." + the name, for example "EXPAND".
		manager.onHandleIntent(new Intent(extras).setAction(Audio485616_PlaylistManager.getActionPrefix() + "action." + action));
		idle();
	}

	@Test
	public void managerExpandsSavesAndLoadsThePlaylist() {
		IntentFilter filter = new IntentFilter();
		for (String news : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(Audio485616_PlaylistManager.getActionPrefix() + "broadcast." + news);
		// Without this category, broadcasts that carry CATEGORY_DEFAULT would not match the
		// filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(managerReceiver, filter);
		Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(app);
		base.id = "Audio485616/playlist_917309_782713_485616";
		Audio485616_PlaylistManager.setCurrentPlaylist(base.build());
		// The expand intent names the output file, asks for a save once the list is expanded, and
		// gives the four resource arrays the list is built from.
		Intent expand = new Intent().putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio485616_playlist.json")
				.putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		String[] arrays = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
		int[] ids = {R.array.Audio485616_track_files, R.array.Audio485616_track_titles, R.array.Audio485616_track_descriptions, R.array.Audio485616_track_types};
		for (int i = 0; i < ids.length; i++)
			expand.putExtra(PREFIX + "PlaylistManager.extra." + arrays[i] + "_RES_ID", ids[i]);
		Audio485616_PlaylistManager manager = Robolectric.buildService(Audio485616_PlaylistManager.class).create().get();
		manage(manager, "EXPAND", expand);
		// Clearing the current playlist means the LOAD below can only fill it from the saved file.
		Audio485616_PlaylistManager.setCurrentPlaylist(null);
		manage(manager, "LOAD", Audio485616_PlaylistManager.createLoadIntent(app, "Audio485616_playlist.json"));

		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", managerNews.toString());
		Playlist loaded = Audio485616_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio485616/playlist_917309_782713_485616", loaded.id);
		assertEquals("Kutilang live", loaded.getItem(LIVE).title);
		// After the load, the stored status reads FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio485616_PlaylistManager.readStatus(app));

		// A cancelled expansion says so once, and the list stays.
		manager.onStartCommand(new Intent(Audio485616_PlaylistManager.ACTION_CANCEL), 0, 2);
		managerNews.clear();
		manage(manager, "EXPAND", expand);
		assertEquals("[ERROR CANCELLED_EXPANDING]", managerNews.toString());
		// The check is on identity: the cancelled expansion leaves the very same loaded list in
		// place.
		assertTrue(loaded == Audio485616_PlaylistManager.getCurrentPlaylist());
		manager.onDestroy();
	}
}
