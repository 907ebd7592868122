/*
 * Drives the Audio485599 screen end to end under Robolectric. setUp builds one real AudioService
 * and one AudioCacheService and registers their binders, so the screen's binds reach them. open()
 * enters the screen through the launcher's list. run() idles the main looper and hands each
 * started player or cache intent to its service, keeping every other started intent in order in
 * started. The helpers lay out rows, pick context-menu groups and wait for the info lookup, and
 * the tests then check the player, the dialogs or the intents the screen sent. tearDown destroys
 * the screen, then the services, and clears the static cache map so no test sees another's state.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Audio485599 screen, opened from the launcher with the real player and cache services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio485599Test {
	/**
	 * Actions and extra keys the app uses are this package name followed by a suffix, so the
	 * intents and extras below are built from it.
	 */
	private static final String PREFIX = "com.peldador.kicauburungkutilangribut.";
	private final Application app = RuntimeEnvironment.getApplication();
	/** Services other than the player and the cache that the app started, in order. */
	private final List<Intent> started = new ArrayList<>();
	/**
	 * Created once per test in setUp and kept across repeated open() calls, so a second screen in
	 * the same test talks to the same player and cache.
	 */
	private AudioService audio;
	private AudioCacheService cache;
	private ActivityController<Audio485599> controller;
	private Audio485599 screen;
	/**
	 * Both servers stay null unless a test starts one; tearDown stops only the ones that are set.
	 */
	private StreamServer streamServer;
	private HttpServer web;

	@Before
	public void setUp() {
		// Every data source the shadow player is given reports a 10000 ms duration, whatever its
		// address.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The intent registered here must match the one the screen binds with, action and
		// component alike, or the bind receives no binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audio.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives the test: the screen and the services unregister their receivers.
		if (controller != null)
			controller.pause().stop().destroy();
		cache.onDestroy();
		audio.onDestroy();
		if (streamServer != null)
			streamServer.stop();
		if (web != null)
			web.stop(0);
		// The cache map is held statically under this name, so it is cleared here or the next test
		// would start with this test's records.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	/** Opens the screen from the launcher's list, as a user reaches it. */
	private void open(int autoPlayTrack) {
		// setup() runs create, start and resume, so the launcher's list is filled before it is
		// searched.
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ListView screens = (ListView) launcher.findViewById(R.id.screens);
		// The row is found by its title rather than a fixed position; if no title matches, nothing
		// is clicked, the next started activity is null and the test fails there.
		for (int i = 0; i < screens.getCount(); i++)
			if (app.getString(R.string.Audio485599_activity_title).equals(screens.getItemAtPosition(i)))
				screens.performItemClick(null, i, i);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// A negative track leaves the extra out, so the screen starts without playing anything by
		// itself.
		if (autoPlayTrack >= 0)
			intent.putExtra("AutoPlayTrack", autoPlayTrack);
		controller = Robolectric.buildActivity(Audio485599.class, intent).setup();
		screen = controller.get();
		// Drains what the screen sent while starting, such as its player and cache intents, before
		// the test looks at anything.
		run();
	}

	/** Hands the started player and cache intents to their services, as Android would. */
	private void run() {
		// Runs posted work first, since that work can itself start services.
		shadowOf(getMainLooper()).idle();
		// The looper is idled after each handled intent because handling one can post more work or
		// start further services; the loop ends only when no started intent is left, and every
		// intent gets start id 1.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
			String service = intent.getComponent().getClassName();
			if (service.equals(AudioService.class.getName()))
				audio.onStartCommand(intent, 0, 1);
			else if (service.equals(AudioCacheService.class.getName()))
				cache.onStartCommand(intent, 0, 1);
			else
				started.add(intent);
		}
	}

	/**
	 * Scrolling alone creates no view holder, so the list is measured with unspecified specs and
	 * laid out in a 480 by 2000 box; a position still not laid out gives a null holder and the
	 * call fails.
	 */
	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.scrollToPosition(position);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		run();
	}

	/** Long-presses a row and picks the action of the context-menu group. */
	private void contextAction(int position, int group) {
		// The row's context-menu hooks fill this menu as a long press would, without showing any
		// window.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		MenuItem chosen = null;
		// If several entries share the group, the last one is chosen.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				chosen = menu.getItem(i);
		assertNotNull("no action of group " + group, chosen);
		// The screen must report the item as handled, or the test fails here.
		assertTrue(screen.onContextItemSelected(chosen));
		run();
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private AudioItem item(int position) {
		return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	/** Waits for the running track-info lookup and returns the dialog it opened, if any. */
	private Dialog trackInfo(int position) throws Exception {
		// Cleared so that the dialog returned below can only be one this call opened, or null if
		// none opened.
		ShadowDialog.reset();
		contextAction(position, 6);
		// infoTask is null when the screen started no lookup; otherwise get blocks for up to 20
		// seconds and a timeout fails the test, and run() then delivers the result posted to the
		// main thread.
		if (screen.infoTask != null)
			screen.infoTask.get(20, TimeUnit.SECONDS);
		run();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void listShowsTheTracks() {
		open(-1);
		// Four rows, the last being the live stream; before any click the player bar shows no
		// track.
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Kutilang siang", text(row(0), R.id.row_title));
		assertEquals("The stream server's live stream", text(row(3), R.id.row_description));
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void playPauseNextAndPrevious() {
		open(-1);
		// Clicking a row sends the play request, which run() hands to the player.
		row(0).performClick();
		run();
		assertTrue(audio.isPlaying());
		assertEquals("Kutilang siang", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(audio.isPlaying());

		// next and prev move through the list in order, so from the first track next gives the
		// second and prev returns to the first.
		click(R.id.next);
		assertEquals("Kutilang malam", audio.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Kutilang siang", audio.getCurrentItem().title);

		// Paused, the time blinks while the screen shows.
		click(R.id.pause);
		ScreenTest.blinkFollowsTheScreen(controller);
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() {
		open(-1);
		// One shuffle click turns shuffle on, and the repeat mode steps on each click: two clicks
		// from the starting mode reach all-tracks repeat.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		// Only the screen is destroyed; the player and cache instances carry over to the second
		// open below.
		controller.pause().stop().destroy();

		open(-1);
		row(1).performClick();
		run();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
	}

	@Test
	public void trackInfoShowsTheTagsAndTheDescription() throws Exception {
		open(-1);
		String uri = item(2).uri;
		// The metadata key must equal the source the screen hands the retriever: the item's
		// address with an empty header map.
		DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kutilang");

		View info = trackInfo(2).findViewById(R.id.scrollview);
		assertEquals("Kutilang hutan", text(info, R.id.title_text));
		assertEquals("Kutilang", text(info, R.id.artist_text));
		// No album tag was registered, so the album line is hidden rather than empty.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("A download from the stream server", text(info, R.id.description_text));
	}

	@Test
	public void unreadableTrackShowsNoTagsAndAMissingAssetAnAlert() throws Exception {
		open(-1);
		// Registering an exception for the source makes the retriever throw for it, yet the dialog
		// still opens with the item's own title and no tags.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(2).uri, new HashMap<String, String>()),
				new IllegalArgumentException());
		View info = trackInfo(2).findViewById(R.id.scrollview);
		assertEquals("Kutilang hutan", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		// The first dialog is never dismissed, so the flag stays set while the next lookup runs.
		assertTrue(screen.showingTrackInfo);

		// Pointing the first item at an asset that does not exist makes the lookup end in an alert
		// naming the path instead of the info dialog.
		item(0).uri = "Audio485599/missing.wav";
		Dialog alert = trackInfo(0);
		assertEquals("File not found: Audio485599/missing.wav", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void liveStreamInfoAndAKnownBadStreamSkipsTheServer() throws Exception {
		// Port 0 lets the server pick a free port, and the title it reports is expected after the
		// item's title and a blank line.
		streamServer = new StreamServer(0, "Kicau pagi", 100);
		open(-1);
		String uri = "http://127.0.0.1:" + streamServer.getPort() + "/;stream";
		item(3).uri = uri;
		View info = trackInfo(3).findViewById(R.id.scrollview);
		// With the server up, the dialog shows the item's title, two line separators and the
		// server's title, e.g. Radio kutilang, blank line, Kicau pagi.
		assertEquals("Radio kutilang" + System.lineSeparator() + System.lineSeparator() + "Kicau pagi", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("The stream is online"));

		// The server gone, the address is remembered as bad and the next request skips it.
		streamServer.stop();
		// Set to null so tearDown does not stop the same server twice.
		streamServer = null;
		assertEquals("Radio kutilang", text(trackInfo(3).findViewById(R.id.scrollview), R.id.title_text));
		// The failed lookup leaves only the item's title and records the address as bad.
		assertEquals(uri, screen.lastBadPageUrl);
		ShadowDialog.reset();
		contextAction(3, 6);
		// For the recorded address no lookup task is started at all, so the dialog opens at once
		// with the server status hidden.
		assertNull(screen.infoTask);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setAsRingtoneAfterTheWriteSettingsGrant() {
		// Storage reported as mounted and the write-settings op ignored, so the screen must first
		// ask for the grant after the ringtone question is confirmed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(AppOpsManager.MODE_IGNORED);
		open(-1);
		contextAction(0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
		// The confirmation sends the user to the system screen for the write-settings grant.
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Back from the system screen with the grant, the pending action goes on.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result code is RESULT_CANCELED, yet the pending ringtone action goes on once the op
		// is allowed, so the screen acts on the op's state rather than on the code.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		run();
		// The last intent run() kept is the SetRingtoneService start, carrying the first row's
		// item and the ringtone type.
		Intent set = started.get(started.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Kutilang siang", ((AudioItem) set.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	private void allowWriteSettings(int mode) {
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// The op is set for this process's uid and the app's package, the pair the app is checked
		// under.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void shareTheTrackPlayingOrARow() {
		open(-1);
		row(0).performClick();
		run();
		// The options-menu share describes the track now playing, so the row was played first.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Kutilang siang", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// A remote track's address goes with its title.
		contextAction(2, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Kutilang hutan " + item(2).uri, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshIsOfferedOnlyForAnExpandableList() {
		open(-1);
		// Filling a bare MenuBuilder shows which options the screen adds: share but no refresh.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.refresh));
		assertNotNull(menu.findItem(R.id.share));
	}

	@Test
	public void downloadAndPlayThroughTheCache() throws Exception {
		// Listens on the loopback address at a free port and answers every path with 4000 zero
		// bytes as audio/wav, with the length given up front.
		web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 4000);
			exchange.getResponseBody().write(new byte[4000]);
			exchange.close();
		});
		web.start();
		open(-1);
		String uri = "http://127.0.0.1:" + web.getAddress().getPort() + "/kutilang_hutan.wav";
		item(2).uri = uri;
		// The player holds another screen's list, so it loads this one from the file the screen saves.
		audio.setPlaylist(new Playlist.PlaylistBuilder("other", "Kicau").build());
		contextAction(2, 11);
		Intent download = started.get(started.size() - 1);
		// The downloader is built straight from the last kept intent and run once here, since
		// run() keeps its intents instead of running them.
		Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
		// Polls for up to ten seconds, sleeping and running delivered work, and stops as soon as
		// the cache record reads DOWNLOADED; the file check below fails if time ran out first.
		long end = System.currentTimeMillis() + 10000;
		while (cache.getCacheItem(uri).state != CacheItem.CacheState.DOWNLOADED && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			run();
		}
		assertTrue(new File(cache.getCachePath(uri)).exists());

		// The download done, the player has the list loaded and plays the copy.
		run();
		// Every playlist-manager intent kept during the test is handled here in the order it was
		// started, then run() delivers what the manager sent to the player.
		Audio485599_PlaylistManager manager = Robolectric.buildService(Audio485599_PlaylistManager.class).create().get();
		for (Intent intent : started)
			if (intent.getComponent().getClassName().equals(Audio485599_PlaylistManager.class.getName()))
				manager.onHandleIntent(intent);
		manager.onDestroy();
		run();
		assertTrue(audio.isPlaying());
		assertEquals("Kutilang hutan", audio.getCurrentItem().title);
		// The player plays the cached file, not the remote address.
		assertFalse(audio.isStreaming());
	}

	@Test
	public void autoPlayTrackPlaysOnce() {
		// Track 1 plays on start because of the extra.
		open(1);
		assertEquals("Kutilang malam", audio.getCurrentItem().title);
		click(R.id.pause);
		// Stopping and starting the screen again does not replay the track: the player stays
		// paused.
		controller.stop().start();
		run();
		assertTrue(audio.isPaused());
	}

	@Test
	public void managerExpandsSavesAndLoadsThePlaylist() {
		// Loading before anything was saved leaves the status NOT_FOUND.
		Audio485599_PlaylistManager manager = Robolectric.buildService(Audio485599_PlaylistManager.class).create().get();
		String file = "Audio485599_playlist.json";
		manager.onHandleIntent(Audio485599_PlaylistManager.createLoadIntent(app, file));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio485599_PlaylistManager.readStatus(app));

		// An empty playlist with a known id is set as current, then expanded from the four
		// resource arrays and saved to the file in the same request.
		Audio485599_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio485599/playlist", "Kicau").build());
		manager.onHandleIntent(new Intent(Audio485599_PlaylistManager.ACTION_EXPAND)
				.putExtra(Audio485599_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio485599_track_files)
				.putExtra(Audio485599_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio485599_track_titles)
				.putExtra(Audio485599_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio485599_track_descriptions)
				.putExtra(Audio485599_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio485599_track_types)
				.putExtra(Audio485599_PlaylistManager.EXTRA_FILENAME, file)
				.putExtra(Audio485599_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
		assertEquals(PlaylistStatus.SAVED, Audio485599_PlaylistManager.readStatus(app));

		// The current playlist is cleared so the load below has to read the file, and its status
		// reads FRESH.
		Audio485599_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(Audio485599_PlaylistManager.createLoadIntent(app, file));
		assertEquals(PlaylistStatus.FRESH, Audio485599_PlaylistManager.readStatus(app));
		Playlist loaded = Audio485599_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio485599/playlist", loaded.id);
		assertEquals(4, loaded.size());
		// The fourth track's type makes its source live.
		assertTrue(loaded.getItem(3).source.isLive());
	}
}
