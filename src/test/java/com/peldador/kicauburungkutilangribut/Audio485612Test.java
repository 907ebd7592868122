/*
 * Drives the Audio485612 screen end to end under Robolectric, opening it through the launcher's
 * list with a real AudioService and AudioCacheService created first and wired so the screen's
 * binds reach those same instances. Robolectric only records service starts, so the helpers drain
 * the recorded starts, hand AudioService's to the player by hand, and then idle the main looper so
 * posted UI work runs before each assert. Context menus are built on a row's view and searched by
 * group, and background lookups and downloads are awaited by polling while idling. tearDown
 * destroys the screen and every service made through start(), and clears the cache index.
 */
package com.peldador.kicauburungkutilangribut;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.peldador.kicauburungkutilangribut.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Audio485612 screen opened from the launcher, with a real player and cache service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio485612Test {
	/**
	 * Package prefix of the app's action and extra names; for example PREFIX +
	 * "audio.action.START" is the player's bind action.
	 */
	private static final String PREFIX = "com.peldador.kicauburungkutilangribut.";
	/**
	 * Titles of the screen's three tracks in list order; tests index them by adapter position, so
	 * row 2 is "Kutilang gacor".
	 */
	private static final String[] TITLES = {"Kutilang pagi", "Kutilang ribut", "Kutilang gacor"};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Only controllers made through start() land here for tearDown to destroy; services built
	 * directly with Robolectric.buildService are not listed.
	 */
	private final List<ServiceController<?>> services = new ArrayList<>();
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio485612> controller;
	private Audio485612 screen;

	@Before
	public void setUp() {
		// Every data source given to the shadow player reports a 500 ms duration and no
		// preparation delay, so playback can start without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// The services are created before any test opens the screen, so the binds registered below
		// have live instances to return.
		player = start(Robolectric.buildService(AudioService.class)).get();
		cache = start(Robolectric.buildService(AudioCacheService.class)).get();
		bind(PREFIX + "audio.action.START", player);
		bind(PREFIX + "AudioCache.action.START", cache);
	}

	/** The screen's bind with this action reaches this real service. */
	private void bind(String action, Service service) {
		// Pairs an intent with this action and the service's own class as its component with the
		// given instance, so the screen and the test share one player and one cache.
		ComponentName name = new ComponentName(app, service.getClass());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name,
				new ServiceBinder<>(service));
	}

	/**
	 * Records the controller for tearDown and calls only create(); delivering start commands is
	 * left to the caller.
	 */
	private <T extends Service> ServiceController<T> start(ServiceController<T> service) {
		services.add(service);
		return service.create();
	}

	/** The screen and the services go, so their receivers leave the shared broadcast manager. */
	@After
	public void tearDown() {
		// The screen may already be destroyed, since shuffleAndRepeatAreKeptAcrossARestart
		// destroys its first screen itself; the null check covers tests that never call open().
		if (controller != null && !screen.isDestroyed())
			controller.pause().stop().destroy();
		for (ServiceController<?> service : services)
			service.destroy();
		// Null for the index under "audio_cache.dat", the same call
		// aDownloadWhoseFileIsGoneIsForgottenWhenTheScreenOpens uses to plant one, so the next
		// test starts without it.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	/** Taps the screen's entry in the launcher and starts the screen it opens. */
	private void open() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ListView screens = (ListView) launcher.findViewById(R.id.screens);
		// The entry is the screen class's position in LauncherActivity.SCREENS; the label assert
		// below checks that the list shows the same order.
		int entry = Arrays.asList(LauncherActivity.SCREENS).indexOf(Audio485612.class);
		assertEquals("Kutilang Pagi", screens.getAdapter().getItem(entry));
		// The click only records an activity start, and the screen is then built from that
		// recorded intent, so it gets whatever the launcher put in it.
		screens.performItemClick(null, entry, entry);
		controller = Robolectric.buildActivity(Audio485612.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		idle();
	}

	private static void idle() {
		// Runs every task now queued on the main looper, so posted work lands before the next
		// assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private AudioItem item(int position) {
		return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Clicks a control and lets the player run what the screen asked of it. */
	private void click(int id) {
		click(screen.findViewById(id));
	}

	private void click(View view) {
		view.performClick();
		// Each start the click made for AudioService is delivered in order with start id 1; starts
		// for other services are consumed by nextStarted and dropped.
		for (Intent intent; (intent = nextStarted(AudioService.class)) != null; )
			player.onStartCommand(intent, 0, 1);
		idle();
	}

	/** The item of the track's context menu (long press) in the given group, or null. */
	private MenuItem menuItem(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// createContextMenu has the row fill the menu, so this sees exactly the entries the screen
		// offers for that track.
		list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		// Returns the first item of the group; the group picks the action, for example group 6
		// starts the track-info lookup and group 4 sends a share intent in the tests below.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		return null;
	}

	/** Lets the main thread run until the background work is done. */
	private static void await(Callable<Boolean> done) throws Exception {
		// Gives up after 20 s; each pass sleeps 5 ms so background threads can progress, then
		// idles so their posted results reach the UI and the condition can turn true.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			idle();
		}
	}

	/** The next service start the app made for this service; the others are skipped. */
	private Intent nextStarted(Class<?> service) {
		Intent intent;
		// Reading the recorded starts consumes them, so a start skipped here is also gone for
		// later calls.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(service.getName()))
				return intent;
		return null;
	}

	@Test
	public void launcherOpensTheScreenWithItsTracks() {
		open();
		assertEquals(3, list().getAdapter().getItemCount());
		for (int i = 0; i < TITLES.length; i++) {
			View row = list().findViewHolderForAdapterPosition(i).itemView;
			assertEquals(TITLES[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		}
		assertEquals("No track", text(R.id.track_title));
		assertEquals("Kutilang Pagi", screen.getTitle().toString());
	}

	@Test
	public void playPauseNextAndPrevious() {
		open();
		click(R.id.play);
		// click() has already run the player's start command, so its state is current here.
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertEquals(TITLES[0], text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.next);
		assertEquals(TITLES[1], player.getCurrentItem().title);
		assertEquals(TITLES[1], text(R.id.track_title));
		click(R.id.prev);
		assertEquals(TITLES[0], player.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());

		// A row tap plays that track.
		click(list().findViewHolderForAdapterPosition(1).itemView);
		assertEquals(TITLES[1], player.getCurrentItem().title);

		// Paused, the time blinks while the screen shows.
		click(R.id.pause);
		ScreenTest.blinkFollowsTheScreen(controller);
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() {
		open();
		// The player outlives the screen here, so destroying the screen and opening a new one
		// checks that the modes come back from it.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		controller.pause().stop().destroy();

		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		// Repeat was ONE_TRACK before the restart; one more tap moves it on to all tracks.
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheFilesTags() throws Exception {
		open();
		// Metadata is keyed on a DataSource built from the track's uri, the one the retriever is
		// given; only the artist is set, which is why the album line stays hidden.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(2).uri), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Burung");
		screen.onContextItemSelected(menuItem(2, 6));
		// Waits up to 20 s on the lookup's future; idle() then runs its result on the UI thread,
		// which shows the dialog.
		screen.metadataTask.get(20, TimeUnit.SECONDS);
		idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(TITLES[2], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Burung", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());
	}

	@Test
	public void aStreamWhoseStatusFailedIsNotAskedAgain() throws Exception {
		open();
		int closedPort;
		// Binding port 0 gets a free loopback port; the socket closes at the end of the block, so
		// the stream uri below refuses connections.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		AudioItem track = item(2);
		track.source = AudioItem.Source.LIVE;
		track.uri = "http://127.0.0.1:" + closedPort + "/;stream";
		screen.onContextItemSelected(menuItem(2, 6));
		screen.metadataTask.get(20, TimeUnit.SECONDS);
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// The unreachable stream is remembered: the dialog shows its title at once, with no lookup.
		screen.onContextItemSelected(menuItem(2, 6));
		// A remembered failure means the second request makes no lookup task at all.
		assertNull(screen.metadataTask);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(TITLES[2], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfAnUnreadableAssetSaysSo() {
		open();
		// A missing asset fails the lookup at once: a toast shows and neither the task nor the
		// pending track is kept.
		item(0).uri = "audio485612/missing.wav";
		screen.onContextItemSelected(menuItem(0, 6));
		idle();
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
		assertNull(screen.metadataTask);
		assertNull(screen.pendingTrack);
	}

	@Test
	public void setAsRingtoneAsksForTheSettingsPermissionFirst() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE);
		// With storage granted but MODE_ERRORED for write-settings, the screen sees only the
		// settings permission missing and shows its rationale dialog first.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		screen.onContextItemSelected(menuItem(0, 1));
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// peek leaves the request in place so receiveResult below can take it.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());

		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The screen checks the permission again on return; with the op now allowed, even a
		// cancelled result starts SetRingtoneService for track 0 as a ringtone.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		Intent ringtone = nextStarted(SetRingtoneService.class);
		assertEquals(TITLES[0], ((AudioItem) ringtone.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void shareSendsTheTrack() {
		open();
		screen.onContextItemSelected(menuItem(2, 4));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to " + TITLES[2] + " " + item(2).uri, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheTracksThroughTheManager() {
		open();
		// The list is built from its own tracks, so the menu offers no refresh.
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertNotNull(toolbar.getMenu().findItem(R.id.share));
		assertNull(toolbar.getMenu().findItem(R.id.refresh));

		// The refresh action still expands the same tracks through the manager, which saves them.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		// The manager is built from the recorded start and its onHandleIntent is called directly,
		// so the expansion runs on the test thread; idle() then delivers what it posted.
		Intent expand = nextStarted(Audio485612_PlaylistManager.class);
		Audio485612_PlaylistManager manager = Robolectric.buildService(Audio485612_PlaylistManager.class, expand).create().get();
		manager.onHandleIntent(expand);
		idle();
		assertEquals(PlaylistStatus.SAVED, Audio485612_PlaylistManager.getStatus(screen));
		assertTrue(app.getFileStreamPath("Audio485612_playlist.json").exists());
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals(TITLES[2], item(2).title);
	}

	@Test
	public void aDownloadWhoseFileIsGoneIsForgottenWhenTheScreenOpens() throws Exception {
		String uri = app.getResources().getStringArray(R.array.Audio485612_track_files)[2];
		// The index says the track at resource position 2 is downloaded at a path, but no file is
		// ever written there, so opening the screen finds a vanished download.
		AudioCacheMap index = new AudioCacheMap(null);
		index.setPath(uri, index.createPath(uri));
		index.setDownloaded(uri, true);
		AudioCacheService.putCacheMap("audio_cache.dat", index);
		open();
		// The record is cleared in the background, so the test polls until its downloaded flag
		// drops.
		await(() -> !cache.getCacheItem(uri).downloaded);
	}

	@Test
	public void downloadsARemoteTrackThroughTheCacheAndPlaysIt() throws Exception {
		StreamServer server = new StreamServer(0, "x", 1);
		try {
			open();
			String uri = "http://127.0.0.1:" + server.getPort() + "/kutilang_gacor.wav";
			item(2).uri = uri;
			// Row 0, a bundled track, has no group-12 download entry; row 2, now on http, has one.
			assertNull(menuItem(0, 12));
			screen.onContextItemSelected(menuItem(2, 12));
			Intent download = nextStarted(FileDownloader.class);
			// start() also lists the downloader for tearDown; startCommand runs the recorded
			// download.
			start(Robolectric.buildService(FileDownloader.class, download)).startCommand(0, 1);
			await(() -> cache.getCacheItem(uri).downloaded);
			assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
			assertTrue(new File(cache.getCachePath(uri)).length() > 0);

			// Download-and-play on it: the player holds another screen's list, so it loads this
			// one from the file the screen saves.
			player.setPlaylist(new Playlist.PlaylistBuilder("other", "Kicau").build());
			screen.onContextItemSelected(menuItem(2, 11));
			Audio485612_PlaylistManager manager = start(Robolectric.buildService(Audio485612_PlaylistManager.class)).get();
			// Each nextStarted takes the next start for that service, so these calls must run in
			// this order: the manager, then the player, then the manager again, before playback is
			// awaited.
			manager.onHandleIntent(nextStarted(Audio485612_PlaylistManager.class));
			player.onStartCommand(nextStarted(AudioService.class), 0, 1);
			manager.onHandleIntent(nextStarted(Audio485612_PlaylistManager.class));
			await(() -> player.isPlaying());
			assertEquals(uri, player.getCurrentItem().uri);
		} finally {
			server.stop();
		}
	}
}
