/*
 * Drives the track-list screen through its base test harness. Each test opens the screen, acts on
 * its rows, buttons, menus and dialogs, and then checks the player, the cache service, toasts,
 * started intents or saved files. Work that the screen hands to services runs through runServices.
 * Results that arrive later are waited on with await. The few helpers here read views from the
 * latest dialog and the toolbar menu, and set the app-op for writing system settings.
 */
package com.peldador.kicauburungkutilangribut;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio485666 as the launcher opens it, bound to a real player and cache service. Its rows: two
 * asset tones, a remote track and a live stream; the remote ones move from the run's port 8000 to
 * a stand-in stream server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio485666Test extends ScreenTest<Audio485666> {
	/**
	 * The screen class and fixed values go to the harness. The text also appears as the second
	 * part of the live stream's title in the track info test.
	 */
	public Audio485666Test() {
		super(Audio485666.class, "Ngeriwik pagi", 20, 500);
	}

	/**
	 * Reads a view's text from the scroll view of the most recent dialog, so it gives track info
	 * values only while that dialog is the latest one shown. Where the dialog shows no stream
	 * status, the asserts expect null.
	 */
	private String trackInfo(int id) {
		return text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), id);
	}

	/** Presses OK on the latest dialog. */
	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted before the test checks the screen,
		// for example showingTrackInfo turning false.
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Reads items from the toolbar's own menu. The restart test calls onPrepareOptionsMenu on it
	 * first so the checked states are set.
	 */
	private Menu optionsMenu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	@Test
	public void launcherOpensTheTrackList() {
		open();
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Cucak kutilang", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		// Before anything plays, the now-playing title shows the no-track string.
		assertEquals(app.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
		// The list has no entry to expand, so the menu offers no refresh.
		assertNull(optionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void playPauseNextPreviousAndStop() {
		open();
		list.getChildAt(1).performClick();
		runServices();
		assertTrue(audio.isPlaying());
		assertEquals("Kutilang ngeriwik", text(screen.getWindow().getDecorView(), R.id.track_title));
		// While a track plays, the play button is hidden and pause takes its place.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(audio.isPlaying());

		// Next from row 1 lands on row 2, and two previous steps from there land on row 0, so the
		// player's order follows the row order.
		click(R.id.next);
		assertEquals("Kutilang masteran", audio.getCurrentItem().title);
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Cucak kutilang", audio.getCurrentItem().title);

		// Paused, the time blinks while the screen shows.
		click(R.id.pause);
		ScreenTest.blinkFollowsTheScreen(controller);

		// Stop is chosen as a menu item. runServices lets the player act on it before isStopped is
		// checked.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
		runServices();
		assertTrue(audio.isStopped());
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Repeat goes round OFF, ONE_TRACK, ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

		// Destroying the activity and nulling controller makes open build a fresh screen, so the
		// checked items must come from state that outlived the old screen.
		controller.pause().stop().destroy();
		controller = null;
		open();
		Menu menu = optionsMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		// One more press moves ONE_TRACK on to ALL_TRACKS, which shows the cycle resumed from the
		// restored mode rather than from OFF.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
	}

	@Test
	public void trackInfoOfAnAssetAndOfTheLiveStream() throws Exception {
		open();
		// The info dialog appears later, so the flag is awaited. The asset row has no stream
		// status.
		choose(0, 6);
		await(() -> screen.showingTrackInfo);
		assertEquals("Cucak kutilang", trackInfo(R.id.title_text));
		assertEquals("Four short rising chirps", trackInfo(R.id.description_text));
		assertNull(trackInfo(R.id.shoutcast_text));

		ok();
		assertFalse(screen.showingTrackInfo);
		choose(3, 6);
		await(() -> screen.showingTrackInfo);
		// For the live stream, the title joins the station name and the now-playing text with a
		// blank line. The status starts with the online text once the server answers.
		assertEquals("Radio kicau\n\nNgeriwik pagi", trackInfo(R.id.title_text));
		assertTrue(trackInfo(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
	}

	@Test
	public void aStreamThatDidNotAnswerIsNotAskedAgain() throws Exception {
		open();
		// With the server stopped, the lookup fails and the screen records the stream's uri as the
		// last bad page.
		server.stop();
		choose(3, 6);
		await(() -> screen.showingTrackInfo);
		assertEquals(item(3).uri, screen.lastBadPageUrl);

		ok();
		assertFalse(screen.showingTrackInfo);
		choose(3, 6);
		// The second request finds the same uri recorded as bad, so no task starts and the dialog
		// shows the plain title with no status.
		assertNull(screen.pendingTask);
		await(() -> screen.showingTrackInfo);
		assertEquals("Radio kicau", trackInfo(R.id.title_text));
		assertNull(trackInfo(R.id.shoutcast_text));
	}

	@Test
	public void theLookupDialogWithoutATrackEndsWithAToast() {
		open();
		screen.showDialog(3);
		shadowOf(getMainLooper()).idle();
		// Showing this dialog before any track was picked ends in the unable-to-get-info toast.
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsAnAlarmSoundOnceSettingsMayBeWritten() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage is mounted and the permission granted, but the write-settings op is errored.
		// Setting the alarm therefore first sends the user to the system screen that grants it.
		writeSettings(AppOpsManager.MODE_ERRORED);
		open();
		choose(1, 3);
		ok();
		Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", ask.getAction());

		// The op is allowed before the result comes back, so handling the result can go on to set
		// the alarm ringtone, which is awaited.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);
		runServices();
		await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
	}

	/**
	 * Sets the write-settings app-op for this app's uid and package. The alarm test switches it
	 * between ERRORED and ALLOWED.
	 */
	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void sharesATrackWithItsUri() throws Exception {
		open();
		choose(2, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is a fixed prefix, the track title and the track uri.
		assertEquals("Listening to Kutilang masteran " + item(2).uri, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshRebuildsTheListThroughItsManager() throws Exception {
		open();
		AudioItem before = item(0);
		// Selected directly, since the launcher test shows the menu offers no refresh item for
		// this list.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		// A new object at row 0 together with a SAVED status shows the list was rebuilt by the
		// manager and written out.
		await(() -> item(0) != before && Audio485666_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		assertEquals(4, list.getAdapter().getItemCount());
		// isSameTrack matches the rebuilt item to the old one by track, not by identity.
		assertTrue(item(0).isSameTrack(before));
		assertTrue(app.getFileStreamPath("Audio485666_playlist.json").exists());
	}

	@Test
	public void downloadsARemoteTrackIntoTheCacheAndDeletesIt() throws Exception {
		open();
		// Only the remote track offers the download actions.
		assertEquals(5, contextMenu(0).size());
		assertEquals(14, contextMenu(2).size());

		String uri = item(2).uri;
		// Both actions on the remote row run in services, so each is awaited on the cache index
		// and then checked on disk.
		choose(2, 12);
		await(() -> cache.isInCache(uri));
		File copy = new File(cache.getCachePath(uri));
		assertTrue(copy.length() > 0);
		choose(2, 19);
		await(() -> !cache.isInCache(uri));
		assertFalse(copy.exists());
	}

	@Test
	public void downloadAndPlayLoadsTheListIntoThePlayer() throws Exception {
		open();
		// The player holds another screen's list, so it loads this one from the file the screen saves.
		audio.setPlaylist(new Playlist.PlaylistBuilder("other", "Kicau").build());
		String uri = item(2).uri;
		choose(2, 11);
		// Playing is awaited because the list is loaded from the saved file first.
		await(() -> audio.isPlaying());
		assertEquals(uri, audio.getCurrentItem().uri);
	}

	@Test
	public void openingTheScreenForgetsADownloadWhoseFileIsGone() throws Exception {
		String uri = app.getResources().getStringArray(R.array.Audio485666_track_files)[2];
		// Seeds the shared index so that it claims the remote track is downloaded at a path where
		// no file exists. Opening the screen must then clear that entry.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath(uri, map.createPath(uri));
		map.setDownloaded(uri, true);
		AudioCacheService.putCacheMap("audio_cache.dat", map);
		open();
		await(() -> !cache.isInCache(uri));
		assertNotSame(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
	}
}
