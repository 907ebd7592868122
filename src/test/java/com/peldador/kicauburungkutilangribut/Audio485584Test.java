/*
 * Drives the Audio485584 screen through its playlist rows, transport buttons, options menu and
 * context menu, and checks what the player and cache services do in response. Each test starts
 * from open() in @Before. After a row click, tests call runServices before reading the player's
 * state, and use await for results that arrive later. From row 0 the titles are Kutilang pagi,
 * Kutilang sore and Kutilang gacor, followed by the live stream.
 */
package com.peldador.kicauburungkutilangribut;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio485584 screen as the launcher opens it, with a real player and cache service bound to it.
 * Rows: 0, 1 asset tones, 2 a remote track, 3 the live stream; the remote ones are on a stand-in
 * stream server, which the tests run on a free port instead of the run's 8000.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio485584Test extends ScreenTest<Audio485584> {
	public Audio485584Test() {
		super(Audio485584.class, "Kicau pagi", 50, 10000);
	}

	@Before
	public void openScreen() {
		// Every test starts with the screen open and its services bound.
		open();
	}

	@Test
	public void launcherOpensTheListOfTracks() {
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Kutilang pagi", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		// Nothing is playing yet, so the track title shows the no-track text.
		assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
		// The list doesn't expand, so it offers no refresh.
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		assertNotNull(menu.findItem(R.id.share));
		assertNull(menu.findItem(R.id.refresh));
	}

	@Test
	public void playPauseNextAndPrevious() {
		// A row click asks the player to play that row; runServices runs before the player's state
		// is read.
		list.getChildAt(1).performClick();
		runServices();
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertEquals("Kutilang sore", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// Pausing swaps in the play button, and playing swaps the pause button back.
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());

		// From row 1, next moves to row 2, and two presses of prev go back through row 1 to row 0.
		click(R.id.next);
		assertEquals("Kutilang gacor", audio.getCurrentItem().title);
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Kutilang pagi", audio.getCurrentItem().title);

		// Paused, the time blinks while the screen shows.
		click(R.id.pause);
		ScreenTest.blinkFollowsTheScreen(controller);
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() {
		// Shuffle turns on with one click, while repeat needs two clicks to reach all songs, as
		// the toast confirms.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

		// The screen is torn down completely and reopened, so the modes must come from saved state
		// rather than from the old activity.
		controller.pause().stop().destroy();
		open();
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		// Called directly so that the menu's checked items reflect the restored modes.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// Playing a track passes the modes to the player, which the test reads after the service
		// work has run.
		list.getChildAt(0).performClick();
		runServices();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
	}

	@Test
	public void trackInfoShowsTagsAndTheStreamStatus() throws Exception {
		// Registers tags for row 2's uri with the shadow retriever, so a retriever given that uri
		// reads them; no album tag is registered.
		DataSource remote = DataSource.toDataSource(item(2).uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kutilang");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		// Action 6 on row 2 opens the track info lookup; await waits until the dialog is showing.
		choose(2, 6);
		await(() -> screen.showingTrackInfo);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Kutilang gacor", text(info, R.id.title_text));
		assertEquals("Kutilang", text(info, R.id.artist_text));
		assertEquals("2019", text(info, R.id.year_text));
		// There is no album tag, and a file track has no stream status, so both fields read as
		// null.
		assertNull(text(info, R.id.album_text));
		assertNull(text(info, R.id.shoutcast_text));

		// Cleared so that the next await waits for the new dialog instead of passing on the old
		// flag.
		screen.showingTrackInfo = false;
		choose(3, 6);
		await(() -> screen.showingTrackInfo);
		info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		// For the live stream the title field joins two texts with a blank line between them, and
		// the status field begins with the online line and a listener count of 0 of 0.
		assertEquals("Radio kicau\n\nKicau pagi", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).startsWith(
				screen.getString(R.string.metadata_status_online) + "\n" + screen.getString(R.string.metadata_current_listeners, 0, 0)));
		// A stream has no file tags, so the artist field reads as null.
		assertNull(text(info, R.id.artist_text));
	}

	@Test
	public void anUnreachableStreamIsNotAskedAgain() throws Exception {
		// With the server stopped, the status lookup fails and the screen records the stream's url
		// as its bad page.
		server.stop();
		choose(3, 6);
		await(() -> screen.showingTrackInfo);
		assertEquals(item(3).uri, screen.lastBadPageUrl);

		screen.showingTrackInfo = false;
		choose(3, 6);
		// A second request for the same stream starts no lookup, yet the dialog still opens with
		// the stream's name.
		assertNull(screen.loadTask);
		await(() -> screen.showingTrackInfo);
		assertEquals("Radio kicau", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
	}

	@Test
	public void setsATrackAsRingtone() throws Exception {
		// The service copies into a public folder and writes the default ringtone setting, so
		// storage is mounted and both permissions are granted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(0, 1);
		// The service answers asynchronously, so the test waits until a default ringtone uri has
		// been set.
		await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
	}

	@Test
	public void sharesATrackWithItsUri() throws Exception {
		choose(2, 4);
		// Sharing starts an ACTION_SEND activity at once, so it is the next started intent.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the track's title followed by its uri.
		assertEquals("Listening to Kutilang gacor " + item(2).uri, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsARemoteTrackThroughTheCacheAndPlaysIt() throws Exception {
		// Only the remote track offers the download actions.
		assertEquals(5, contextMenu(0).size());
		// 14 is row 0's five items plus the nine DOWNLOAD_ACTIONS.
		assertEquals(14, contextMenu(2).size());

		// The player holds another screen's list, so it loads this one from its saved file.
		audio.setPlaylist(new Playlist.PlaylistBuilder("other", "Kicau").build());
		String uri = item(2).uri;
		// Group 11 is the adapter's first download action, download and play.
		choose(2, 11);
		await(() -> cache.isInCache(uri));
		// A non-empty cache file shows that the bytes were written, not only the cache entry.
		assertTrue(new File(cache.getCachePath(uri)).length() > 0);
		await(() -> audio.isPlaying());
		assertEquals(uri, audio.getCurrentItem().uri);
		// Playback comes from the cached copy, so the player is not streaming.
		assertFalse(audio.isStreaming());
	}

	@Test
	public void downloadAndPlayPlaysATrackDownloadedBefore() throws Exception {
		String uri = item(2).uri;
		// Group 12 is the adapter's plain download; once the track is cached, group 11 plays the
		// cached copy.
		choose(2, 12);
		await(() -> cache.isInCache(uri));
		choose(2, 11);
		await(() -> audio.isPlaying());
		assertEquals(uri, audio.getCurrentItem().uri);
	}

	@Test
	public void goToCurrentTrackScrollsTheListToIt() {
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// With nothing playing, the menu item only shows a toast.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		list.getChildAt(1).performClick();
		runServices();
		// Only the first row fits until the list moves.
		layOutOneRow();
		// Before the jump the only laid-out row is row 0; after it, row 1, the current track.
		assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		layOutOneRow();
		assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
	}

	/**
	 * Measures and lays out the list 1 pixel tall, so the first visible position names the row the
	 * list is scrolled to.
	 */
	private void layOutOneRow() {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1);
	}
}
