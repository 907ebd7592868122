/*
 * Tests the Audio485604 screen with every service the app starts run through Robolectric's
 * ServiceController, one instance a service class. A replaced default ProxySelector sends every
 * request for port 8000 to a local StreamServer, and serverPort can be changed mid-test to make
 * those requests fail. await() repeatedly runs started services and idles the main looper until a
 * condition holds or ten seconds pass, so downloads, lookups and list loads settle before the
 * checks. tearDown destroys the screen and every service, restores the proxy selector, clears the
 * static cache map and stops the server.
 */
package com.peldador.kicauburungkutilangribut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class Audio485604Test {
	private static final String PREFIX = "com.peldador.kicauburungkutilangribut.";
	/**
	 * The third track's address, used as the key for metadata, cache records and cached paths; its
	 * port 8000 routes it through the proxy.
	 */
	private static final String RIBUT = "http://127.0.0.1:8000/audio485604/kutilang_ribut.wav";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The default selector is global to the JVM, so the one in place is kept here and put back in
	 * tearDown.
	 */
	private final ProxySelector proxies = ProxySelector.getDefault();
	private StreamServer server;
	/**
	 * Volatile because the proxy selector reads it on the threads that make requests while the
	 * test thread changes it.
	 */
	private volatile int serverPort;
	private AudioService player;
	private AudioCacheService cache;
	private Audio485604 screen;
	private ActivityController<Audio485604> controller;
	/**
	 * Keyed by class, so a service started again reuses its first controller instead of getting a
	 * new instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	@Before
	public void setUp() throws IOException {
		// The playlist names the stand-in server at 127.0.0.1:8000; here it runs on a free port.
		server = new StreamServer(0, "Lagu kicau", 10);
		serverPort = server.getPort();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(uri.getPort() != 8000 ? Proxy.NO_PROXY
						: new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", serverPort)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		// Every source the shadow player prepares reports a 500 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		player = start(AudioService.class);
		cache = start(AudioCacheService.class);
		ShadowApplication shadow = shadowOf(app);
		shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class), null, player.onBind(null));
		// The cache binder is registered for a plain intent with no action, matching the bind that
		// runServices skips.
		shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), null, cache.onBind(null));
	}

	@After
	public void tearDown() {
		// Left alive, the screen and the services would answer the next tests' broadcasts.
		controller.pause().stop().destroy();
		for (ServiceController<? extends Service> service : services.values())
			service.destroy();
		ProxySelector.setDefault(proxies);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		server.stop();
	}

	private <T extends Service> T start(Class<T> type) {
		// Only create() runs here; each start command comes later from runServices with its
		// intent.
		ServiceController<T> service = Robolectric.buildService(type).create();
		services.put(type, service);
		return service.get();
	}

	/** Runs the services the app started as Android would, one instance a service. */
	@SuppressWarnings("unchecked")
	private void runServices() throws Exception {
		// Only the started services are drained here; await idles the looper after each pass.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Robolectric lists a bind among the started services; the cache service's bind has no action.
			if (type == AudioCacheService.class && intent.getAction() == null)
				continue;
			// A service class seen for the first time, such as a downloader, is created on demand
			// and kept for the rest of the test.
			if (!services.containsKey(type))
				start(type);
			services.get(type).withIntent(intent).startCommand(0, 1);
		}
	}

	private void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// A do-while, so the body always runs at least once: await(() -> true) means one pass of
		// services and looper.
		do {
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			// Checked before the condition, so a pass that begins after ten seconds fails even if
			// the condition would now hold.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		} while (!done.call());
	}

	/** Opens the screen from the launcher, as a user does, and waits for its list. */
	private Audio485604 open(int autoPlayTrack) throws Exception {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		((ListView) launcher.findViewById(R.id.screens)).performItemClick(null, Arrays.asList(LauncherActivity.SCREENS).indexOf(Audio485604.class), 0);
		// The extra is always added; -1 means no track asked for.
		Intent intent = shadowOf(launcher).getNextStartedActivity().putExtra("AutoPlayTrack", autoPlayTrack);
		controller = Robolectric.buildActivity(Audio485604.class, intent).setup();
		screen = controller.get();
		// The list is filled asynchronously, so opening waits until the adapter exists and holds
		// at least one row.
		await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
		return screen;
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	private AudioItem item(int position) {
		return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		await(() -> true);
	}

	/** Long-presses a row and picks the context-menu entry of the group (the action). */
	private void choose(int position, int group) throws Exception {
		// Every row laid out, so each can be pressed.
		list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list().layout(0, 0, 480, 2000);
		// The long press opens the context menu as a dialog whose adapter entries are the menu
		// items, searched below by group.
		list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter entries = shadowOf(menu).getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
			if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
				shadowOf(menu).clickOnItem(i);
				await(() -> true);
				return;
			}
		// Reached only when no entry has the group.
		fail("no entry " + group);
	}

	/** Asks for a track's info, as the user does after closing the info shown before. */
	private void info(int position) throws Exception {
		// Closes an open info dialog with its positive button and waits for the flag to clear,
		// since the next request is made only after that.
		if (screen.showingTrackInfo)
			((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> !screen.showingTrackInfo);
		choose(position, 6);
		await(() -> screen.showingTrackInfo);
	}

	private String infoText(int id) {
		TextView text = ShadowDialog.getLatestDialog().findViewById(id);
		// Hidden views give null, so assertNull on this text means the line is hidden.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	@Test
	public void listShowsTheTracksWithTheExpandedStream() throws Exception {
		open(-1);
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Kicau pagi", item(0).title);
		assertTrue(item(1).isAsset());
		assertTrue(item(2).isCacheable());
		// The fourth row holds the stream address the expansion produced, and its source is live.
		assertEquals("http://127.0.0.1:8000/;stream", item(3).uri);
		assertTrue(item(3).source.isLive());
	}

	@Test
	public void playPauseNextAndPrevious() throws Exception {
		open(-1);
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals("Kicau pagi", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// While playing, the play button is hidden; once paused it shows again.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertEquals(item(1), player.getCurrentItem());
		click(R.id.prev);
		assertEquals(item(0), player.getCurrentItem());
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		// Paused, the time blinks while the screen shows.
		ScreenTest.blinkFollowsTheScreen(controller);
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
		open(-1);
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		// One repeat click from the starting mode gives one-track repeat.
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		open(-1);
		// The new screen's playlist reaches the player asynchronously, so the test waits for the
		// kept repeat mode before checking shuffle.
		await(() -> player.getPlaylist() != null && player.getPlaylist().repeatMode == Playlist.RepeatMode.ONE_TRACK);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
	}

	@Test
	public void trackInfoShowsTheTagsOfAFile() throws Exception {
		// Metadata is keyed by the plain address string, registered before the screen opens.
		ShadowMediaMetadataRetriever.addMetadata(RIBUT, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pycnonotus aurigaster");
		open(-1);
		info(2);
		assertEquals("Kutilang ribut", infoText(R.id.title_text));
		assertEquals("Pycnonotus aurigaster", infoText(R.id.artist_text));
		assertNull(infoText(R.id.album_text));
		assertEquals("A noisy bulbul, to download and keep", infoText(R.id.description_text));
	}

	@Test
	public void liveStreamInfoShowsTheServersStatusAndAStatusThatFailedIsNotAskedAgain() throws Exception {
		open(-1);
		info(3);
		assertTrue(infoText(R.id.title_text).endsWith("Lagu kicau"));
		assertTrue(infoText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

		// Port 1 makes the proxied lookup fail, so the status line is hidden; after the port is
		// restored the line stays hidden because the failed address is not asked again.
		serverPort = 1;
		info(3);
		assertNull(infoText(R.id.shoutcast_text));
		serverPort = server.getPort();
		info(3);
		assertNull(infoText(R.id.shoutcast_text));
	}

	@Test
	public void aLookupWithoutATrackEndsInAToast() throws Exception {
		open(-1);
		// Asks for a track-info lookup with no track, which ends in a toast rather than a dialog.
		screen.showDialog(3);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsRingtoneAsksToWriteSettingsFirst() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's resolver numbers the first insert 1; the copy of the tone goes there.
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), copy);
		open(-1);
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// The op is set to errored so the screen sends the user to the write-settings screen after
		// the confirmation.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		choose(0, 1);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> true);
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Once the op is allowed and the result delivered, the test waits until a default ringtone
		// is set, then checks how many bytes were copied.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
		await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
		assertEquals(4044, copy.size());
	}

	@Test
	public void shareSendsTheTrackAndItsUri() throws Exception {
		open(-1);
		choose(2, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Kutilang ribut " + RIBUT), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedCopy() throws Exception {
		open(-1);
		choose(2, 11);
		// Waits until the third row is the current item and plays, then checks it was downloaded
		// and is not streamed.
		await(() -> item(2).equals(player.getCurrentItem()) && player.isPlaying());
		assertTrue(cache.getCacheItem(RIBUT).downloaded);
		assertFalse(player.isStreaming());
		assertEquals(8044, new File(cache.getCachePath(RIBUT)).length());
	}

	@Test
	public void refreshExpandsTheListAgain() throws Exception {
		open(-1);
		AudioItem before = item(0);
		// The refresh item is taken from the toolbar menu so its action-view state can be read
		// before and after.
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The action view stays expanded while the list is refreshed and collapses once new items
		// arrive.
		assertTrue(refresh.isActionViewExpanded());
		// Compared by identity: the refreshed list holds new AudioItem instances, even with the
		// same four tracks.
		await(() -> item(0) != before);
		assertEquals(4, list().getAdapter().getItemCount());
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void launchExtraPlaysItsTrackWhenNothingPlays() throws Exception {
		open(1);
		// With nothing playing, the extra makes the second row play.
		await(player::isPlaying);
		assertEquals(item(1), player.getCurrentItem());
	}

	@Test
	public void aDownloadedRecordWhoseFileIsGoneLosesItsFlag() throws Exception {
		// The record gets a path and the downloaded flag, but no file is written there, so on
		// opening the cache service must clear the flag.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath(RIBUT, map.createPath(RIBUT));
		map.setDownloaded(RIBUT, true);
		AudioCacheService.putCacheMap("audio_cache.dat", map);
		open(-1);
		await(() -> !cache.getCacheItem(RIBUT).downloaded);
	}
}
