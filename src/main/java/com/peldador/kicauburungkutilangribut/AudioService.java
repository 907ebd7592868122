/*
 * Plays one playlist at a time on the main thread, with a single MediaPlayer rebuilt for every
 * track. Start commands choose the action, bound screens read state through the public getters,
 * and every change goes out as a local broadcast in the DEFAULT category. A PLAY for a playlist id
 * it does not hold stops playback, fires the request's load PendingIntent and keeps the index in
 * waitingId and waitingIndex until the static onPlaylistLoaded hands the list over or a manager
 * failure broadcast ends the wait. The state moves through Preparing, Playing, Paused and Stopped,
 * and each move is mirrored into the playlist, the foreground notification and a STATE_CHANGED
 * broadcast.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind it (action START) to read
 * its state and start it with the play, pause, stop, previous and next actions; it answers with
 * local broadcasts and keeps an ongoing notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The names are sent as the STATE extra and read back with valueOf. */
	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	private static final String PREFIX = "com.peldador.kicauburungkutilangribut.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' static calls. */
	private static volatile AudioService instance;

	/** Where the next prepared track starts, in ms; used only when autoStart is set. */
	public int startPosition;
	private boolean autoStart;

	/**
	 * Bound to the main looper, so work posted from worker threads runs on the thread that handles
	 * commands and MediaPlayer callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcasts;
	private MediaPlayer player;
	/**
	 * Volatile because onPlaylistExpanded reads it on a manager's worker thread.
	 */
	private volatile Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText;
	/**
	 * Reset by release, so it describes only the current player.
	 */
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;

	// A PLAY request for a playlist the service does not hold waits for its manager to load it.
	private String waitingId;
	private int waitingIndex;
	private BroadcastReceiver managerReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcasts = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START (the screens bind with it) only carries the player type.
		String action = intent.getAction();
		// A command without the extra keeps the last type, so STATE_CHANGED carries the type from
		// the most recent request that set one.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action))
			play(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_NEXT.equals(action))
			next();
		else if (ACTION_PREVIOUS.equals(action))
			previous();
		// NOT_STICKY: if the process is killed, the system does not restart the service with an
		// empty intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		// The wait receiver is unregistered and the player freed, so neither outlives the service.
		stopWaiting();
		release();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The playing track goes on; the next track is taken from this list. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** True resumes the next prepared track at startPosition instead of its beginning. */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The now-playing text: the track's title, or its uri when it has none. */
	public String getTrackTitle() {
		return nowPlayingText;
	}

	/** True once a track is prepared, until it stops. */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the track plays from the network rather than from the app or the cache. */
	public boolean isStreaming() {
		return streaming && hasTrack();
	}

	/** In ms, -1 without a prepared track. */
	public int getPosition() {
		// hasTrack implies a live player, because each path that releases it moves the state to
		// Preparing or Stopped before returning.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** In ms, -1 without a prepared track or when the player cannot tell. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			// The broadcast carries the requested position, not one read back from the player.
			send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode
		// changes nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * A manager loaded this playlist (called on its worker thread). A PLAY request waiting for a
	 * list with its id takes it and plays.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Read once, so an onDestroy that clears instance cannot empty it between the check and
		// the post.
		final AudioService service = instance;
		if (service != null && loaded != null)
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// A list that arrives after the wait ended, or for another id, is ignored.
					if (loaded.id != null && loaded.id.equals(service.waitingId)) {
						service.stopWaiting();
						service.playlist = loaded;
						// waitingIndex is still valid after stopWaiting, which clears only
						// waitingId and the receiver.
						service.play(service.waitingIndex);
					}
				}
			});
	}

	/**
	 * A manager expanded the playlist with this list's id (called on its worker thread). A stopped
	 * service that holds the list with that id takes the expanded one for a later request.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		final AudioService service = instance;
		if (service != null && expanded != null) {
			// The list held now: a screen may hand over the expanded list before this runs, as the
			// manager's broadcast can overtake the post.
			final Playlist held = service.playlist;
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// The swap happens only if playback has not started since, no other list was
					// set in between, and the expanded list passes sameAs for the held one.
					if (service.isStopped() && service.playlist == held && expanded.sameAs(held))
						service.playlist = expanded;
				}
			});
		}
	}

	private void play(Intent intent) {
		// Without a track chosen, play starts at the first one.
		int index = Math.max(0, intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0));
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A request naming another id, or any id while no list is held, must wait for that list; a
		// request without an id plays from the list already held.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			waitForPlaylist(id, index, intent);
			return;
		}
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// Asking for the track already prepared does not restart it: Paused resumes, Playing
		// carries on, and Preparing leaves the pending prepare alone.
		if (item != null && AudioItem.areSame(item, currentItem) && state != PlaybackState.Stopped) {
			playlist.setCurrentIndex(index);
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
		} else {
			play(index);
		}
	}

	/** Stops what plays, asks the list's manager to load it and waits for onPlaylistLoaded. */
	private void waitForPlaylist(String id, int index, Intent intent) {
		// Playback ends before the wait begins, and currentItem is cleared so a later PLAY cannot
		// take the old track for the requested one.
		release();
		stopWaiting();
		currentItem = null;
		waitingId = id;
		waitingIndex = index;
		// The request's TITLE is shown while the list loads and is the name fail reports if
		// loading fails.
		setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
		setState(PlaybackState.Preparing);
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (managerPrefix != null) {
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					stopWaiting();
					// Either failure action ends the wait and reports the error with the waiting
					// title.
					fail(nowPlayingText);
				}
			};
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Built from the manager's own prefix, so only that manager's failure broadcasts end
			// this wait.
			broadcasts.registerReceiver(managerReceiver, filter);
		}
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			// Without a load intent the wait lasts until onPlaylistLoaded brings a list with this
			// id or another command replaces the wait.
			if (loadIntent != null)
				loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			stopWaiting();
			fail(nowPlayingText);
		}
	}

	private void stopWaiting() {
		waitingId = null;
		// Repeat calls do nothing more: the receiver is unregistered at most once and then
		// dropped.
		if (managerReceiver != null)
			broadcasts.unregisterReceiver(managerReceiver);
		managerReceiver = null;
	}

	/** Prepares and plays the playlist's track at index; an index without a track stops. */
	private void play(int index) {
		// With no list, or no item at this index, playback stops instead of preparing.
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			stop();
			return;
		}
		// The index is recorded before preparing, so next, previous and onCompletion move on from
		// it even if this track fails.
		playlist.setCurrentIndex(index);
		release();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// TRACK_CHANGED goes out before the Preparing state, and local broadcasts arrive in the
		// order sent.
		send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		setState(PlaybackState.Preparing);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder));
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor is closed once setDataSource has returned; the player keeps its
				// own reference to the data.
				fd.close();
			} else {
				// A track in the screens' shared cache plays from its downloaded copy.
				AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
				String copy = cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : null;
				// Example: a REMOTE track not yet downloaded streams with streaming true; once
				// downloaded it plays from its file with streaming false; an item that is not a
				// stream never counts as streaming.
				streaming = copy == null && item.isStream();
				player.setDataSource(copy != null ? copy : item.uri);
			}
			// prepareAsync keeps the main thread free; onPrepared or onError finishes the job.
			player.prepareAsync();
		} catch (Exception e) {
			fail(nowPlayingText);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
		// startPosition applies only with autoStart set, after start; nothing here resets it, so
		// it applies to each later prepared track until changed.
		if (autoStart && startPosition > 0)
			seekTo(startPosition);
	}

	/** At a track's end the list moves on by its repeat and shuffle modes; past its end playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null)
			playlist.advance(Playlist.AdvanceReason.COMPLETED);
		// Without a playlist, -1 finds no track and playback stops.
		play(playlist != null ? playlist.getCurrentIndex() : -1);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(nowPlayingText);
		// Returning true marks the error handled, so the player does not also call onCompletion.
		return true;
	}

	private void pause() {
		// Pause acts only from Playing; a pause while Preparing is ignored and the track starts
		// once prepared.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	/** Stopped, the service ends as soon as no screen is bound to it. */
	private void stop() {
		stopWaiting();
		release();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void next() {
		if (playlist != null) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		}
	}

	private void previous() {
		if (playlist != null) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		}
	}

	private void release() {
		if (player != null)
			player.release();
		player = null;
		streaming = false;
	}

	private void fail(String track) {
		release();
		setState(PlaybackState.Stopped);
		// The error text names the track, or uses an empty string when no name is known.
		send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
				getString(R.string.audio_error_playing, track != null ? track : "")));
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
	}

	/** Records the state in the playlist, tells the screens and shows the notification while playing. */
	private void setState(PlaybackState newState) {
		state = newState;
		// The playlist keeps a copy of the last state for whoever holds the list.
		if (playlist != null)
			playlist.playbackState = newState;
		// Preparing leaves the foreground as it is, so the notification stays up between tracks;
		// Paused, like Stopped, removes it.
		if (newState == PlaybackState.Playing)
			startForeground(NOTIFICATION_ID, buildNotification());
		else if (newState != PlaybackState.Preparing)
			stopForeground(true);
		send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// fromNotification marks launches that come from tapping the notification.
		open.putExtra("fromNotification", true);
		return new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
	}

	private void send(Intent intent) {
		broadcasts.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
