/*
 * Runs the audio player screen: it shows a playlist in a RecyclerView, drives the bound
 * AudioService through intents and direct calls, and mirrors the service's state in the seek bar,
 * time texts, title and play/pause buttons. onCreate either builds the list from resource arrays
 * or asks Audio485604_PlaylistManager to load it, and the manager's answer comes back as a local
 * broadcast to PlaylistManagerReceiver, which hands the list to the service through
 * syncServicePlaylist. onStart binds the player and cache services and registers three receivers,
 * and onStop undoes each of these. AudioServiceReceiver reacts only while the service holds this
 * screen's list. CacheSyncTask reconciles cache records with the files on disk. Shuffle and repeat
 * choices persist in a shared preferences file, and the per-track context menu runs actions that
 * can wait on permission dialogs through permissionRequestCode and pendingItemIndex.
 */
package com.peldador.kicauburungkutilangribut;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio485604 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	// =========================================================================
	// Private constants
	// =========================================================================

	private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;

	/**
	 * Ids for the managed dialogs; onCreateDialog builds each one and onPrepareDialog fills it
	 * each time showDialog is called with that id.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * These menu ids also serve as runtime-permission request codes: saveWithStoragePermission
     * passes them to requestPermissions, and onRequestPermissionsResult switches on them to choose
     * the ringtone type.
     */
    private static final int MENU_ID_RINGTONE = 1;
	private static final int MENU_ID_NOTIFICATION_SOUND = 2;
	private static final int MENU_ID_ALARM_SOUND = 3;
	private static final int MENU_ID_SHARE = 4;

	/**
	 * Context actions handled in onContextItemSelected, each with the track position as the item
	 * id.
	 */
	private static final int MENU_ID_PLAY_CACHED_ITEM = 11;
	private static final int MENU_ID_CACHE_ITEM = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int SET_PLAY_ID = 14;
	private static final int SET_PLAY_NOW_ID = 15;
	private static final int SET_PAUSE_ID = 16;
	private static final int SET_STOP_ID = 17;
	private static final int SET_RESTART_ID = 18;
	private static final int MENU_ID_DELETE_CACHED = 19;

	/**
	 * Sent as MAX_AGE_MILLISECS with the manager's LOAD action; onCreate sends 0 instead while
	 * track info is shown or being fetched.
	 */
	private static final long MAX_AGE_FOR_RELOAD_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; its value
	 * differs from the menu ids that act as permission codes.
	 */
	private static final int REQUEST_WRITE_PERMISSION = 50;


	// =========================================================================
	// Private classes
	// =========================================================================

	public class AudioServiceReceiver extends BroadcastReceiver {
		// =====================================================================
		// Constructors
		// =====================================================================

		public AudioServiceReceiver() {}

		// =====================================================================
		// Implements BroadcastReceiver
		// =====================================================================

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every event is dropped unless the service holds this activity's list, so playback
			// started from another screen leaves these controls alone.
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.peldador.kicauburungkutilangribut.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf below needs the STATE extra to hold a PlaybackState name; a null or
				// unknown name throws.
				String playbackState = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.STATE");
				intent.getIntExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(playbackState)) {
				// On stop the bar and time go back to 0:00, play shows, and the blink ends; the
				// title is cleared unless it already reads no_track.
				case Stopped:
					if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayButtons(false);
					showTimeAndStopBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
					break;
				// While paused, the current-time text blinks through blinkController until
				// showTimeAndStopBlink stops it.
				case Paused:
					updatePlayButtons(false);
					if (blinkController != null) blinkController.start();
					break;
				// refreshPlaybackUi reloads duration and position and restarts the once-a-second
				// progress ticker.
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					showTimeAndStopBlink();
					break;
				// Preparing already counts as playing for the buttons, so pause shows before sound
				// starts; the title comes from the service.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getTrackTitle());
					updatePlayButtons(true);
					showTimeAndStopBlink();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}

				// The rows are redrawn after every state change, whichever state it was.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.peldador.kicauburungkutilangribut.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same unit as the seek bar's max, which
					// refreshPlaybackUi sets from getDuration, and TimeFormatter formats it.
					int position = intent.getIntExtra("com.peldador.kicauburungkutilangribut.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.peldador.kicauburungkutilangribut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text is blanked while the service is
				// stopped and a title is showing, so a stopped player shows no stale title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.peldador.kicauburungkutilangribut.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.peldador.kicauburungkutilangribut.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title; a null one leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Listens for the two SetRingtoneService results; onStart registers it and onStop unregisters
	 * it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		// =====================================================================
		// Constructors
		// =====================================================================

		public SetRingtoneReceiver() {}

		// =====================================================================
		// Implements BroadcastReceiver
		// =====================================================================

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.peldador.kicauburungkutilangribut.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the outcome of the playlist manager's LOAD, EXPAND and SAVE actions and moves the
	 * resulting list into this activity and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// =====================================================================
		// Constructors
		// =====================================================================

		public PlaylistManagerReceiver() {}

		// =====================================================================
		// Implements BroadcastReceiver
		// =====================================================================

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.peldador.kicauburungkutilangribut.Audio485604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced below: true when the service has
				// no list, or holds a list sameAs the one this screen showed until now.
				boolean restartService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

				// The new list's own modes are overwritten with the saved user choice, so a reload
				// never changes shuffle or repeat.
				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio485604_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;

					// The service may get the list here even when restartService is false;
					// syncServicePlaylist returns early only when the service plays a list that is
					// sameAs neither the old nor the new one.
					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is saved back at once, so the file records the repeat and
					// shuffle modes just applied.
					savePlaylist();

					if (restartService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// After a load the controls are rebuilt, and a paused service gets its blink
					// back.
					refreshPlaybackUi();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) blinkController.start();
						}
					}
				}
			} else if ("com.peldador.kicauburungkutilangribut.Audio485604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved list, the list is expanded from the resource arrays, which
				// ends in PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.peldador.kicauburungkutilangribut.Audio485604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without saving here: expandPlaylist asks the manager to
				// save after expanding.
				boolean restartService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio485604_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (restartService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh progress ends even when the manager returned no list.
				stopRefreshProgress();
			} else if ("com.peldador.kicauburungkutilangribut.Audio485604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.peldador.kicauburungkutilangribut.Audio485604.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING ends the
					// refresh progress, and load or save errors leave the screen as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// =====================================================================
		// Constructors
		// =====================================================================

		public AudioCacheServiceReceiver() {}

		// =====================================================================
		// Implements BroadcastReceiver
		// =====================================================================

		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Reconciles each track's cache record with the file system and the player on a worker thread.
	 * The activity field must be set before execute, as startCacheSync does, and the Boolean
	 * result tells onPostExecute whether the rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio485604 activity;

		// =====================================================================
		// Implements AsyncTask
		// =====================================================================

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needUINotification = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// The cache settings are read once per run, so a change while it runs applies only
				// to the next sync.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// currentItem is the service's track only when it plays this list; otherwise
					// AudioItem.empty() is compared, so no row counts as current.
					boolean samePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int i, n = activity.playlist.size();
					// The loop checks isCancelled on each pass, so a cancel from startCacheSync or
					// onStop stops it between items.
					for (i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioItemUrl = audioItem.uri;
							boolean audioItemIsCurrent = audioItem.isSameTrack(currentItem);
							// Only records the cache service already holds are changed; tracks
							// never seen by the cache are skipped.
							if (activity.cacheService.isLoaded(audioItemUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemUrl);
								// A record marked downloaded loses the mark when caching is off or
								// its file is gone, e.g. a file deleted outside the app.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(audioItemUrl, false);
										needUINotification = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(audioItemUrl, true);
									} else {
										activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheState.NONE);
									}

									needUINotification = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued tracks start downloading only with auto-download on, and
								// only when the item is cacheable and not a live source.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !audioItemIsCurrent) {
										activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheState.STOPPED);
										needUINotification = true;
									}
								}
							}

							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state the record is
							// left as it is.
							if (samePlaylist && audioItemIsCurrent) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}

									state = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setStatus(audioItemUrl, state);
								needUINotification = true;
							}
						}
					}
				} else {
					// Without a bound player only the downloaded flags are reconciled, by the same
					// rules as above; playback states are not touched.
					int i, n = activity.playlist.size();
					for (i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioItemUrl = audioItem.uri;
							if (activity.cacheService.isLoaded(audioItemUrl)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemUrl);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									activity.cacheService.setDownloaded(audioItemUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(audioItemUrl, true);
									} else {
										activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheState.NONE);
									}
								}

								needUINotification = true;
							}
						}
					}
				}
			}

			// True when at least one record was changed during this run.
			return new Boolean(needUINotification);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object resultValue) {
			// A cancelled run or a run with no change leaves the list as it is.
			Boolean needNotification = (Boolean)resultValue;
			if (!isCancelled() && needNotification && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// =========================================================================
	// Constants
	// =========================================================================

    private static boolean enabledFlag = true;

	/**
	 * One checker shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static final AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	// =========================================================================
	// Fields
	// =========================================================================

	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and sets the field back to null.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most code checks it for
	 * null because the bind completes after onStart.
	 */
	private AudioService audioService;
	/**
	 * Set from bindService's return value in onStart and to true on connect; onStop unbinds only
	 * while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * At most one sync is kept here; startCacheSync cancels the previous one before starting
	 * another.
	 */
	private CacheSyncTask cacheTask;
	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle; compared with the no_track string to decide whether a
	 * title is showing, and saved in the instance state.
	 */
	private String statusText;
	/**
	 * The lookup filling the info dialog; cancelled when its progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Index into ColorNames; its name fills the share text when no track description is available.
	 */
	int colorIndex = -1;

	/**
	 * Action and track waiting on a permission dialog or the write-settings screen; -1 means
	 * nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
    private View trackInfoView;
    /**
     * Contents and scroll position of the info dialog, kept in fields and in the instance state so
     * the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; onPrepareDialog reads it, and onSaveInstanceState keeps it
	 * so the lookup can resume.
	 */
	AudioItem gettingTrackItem;
	/**
	 * URL of the last live stream whose status page failed; isNewPageUrl compares against it so
	 * that URL gets empty info without a new lookup.
	 */
	volatile String lastBadPageUrl;
	/**
	 * True when the list comes from the playlist manager rather than from the resource arrays
	 * alone; it decides the load, save and restart paths.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to play the first track, used up in refreshTrackList or onServiceConnected;
	 * onCreate sets it false.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
    /**
     * List shown on screen; onServiceConnected may replace it with the service's own instance so
     * both work on one object.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * These views are looked up lazily by the setters; onStop clears trackTitleView and seekBar so
	 * the next refresh looks them up again.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;
	private CacheEventListener cacheProxy;
	private MenuItem refreshMenuItem;

	/**
	 * progressPending records a refresh progress asked for before the menu item existed;
	 * onCreateOptionsMenu applies it. needRefreshAction decides whether the refresh item stays in
	 * the menu.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;

	/**
	 * Initial tints until applyToolbarTheme replaces both.
	 */
	private int primaryTint = -536870913;
	private int secondaryTint = -536870913;

    /**
     * bindPending is set when bindService is called, so onStart binds only once, and onStop
     * unbinds even when the connection has not come in yet.
     */
    private boolean serviceBound = false;
	private boolean bindPending = false;

    /**
     * Switches for the context menu actions; onCreateTrackContextMenu adds an entry only while its
     * flag is true and onContextItemSelected acts only while it is true.
     */
    private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareActionVisible = true;

	// =========================================================================
	// Private methods
	// =========================================================================

	private static String buildEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private SharedPreferences getAppPreferences() {
		// App-wide preferences holding PLAYLIST_MODE and REPEAT_MODE, apart from the per-activity
		// getPreferences file that savePlaybackState writes.
		return getSharedPreferences("com.peldador.kicauburungkutilangribut.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * A device without a TelephonyManager counts as voice capable; PHONE_TYPE_NONE makes it false,
     * which hides the ringtone entry and refuses ringtones.
     */
    private boolean isVoiceCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * Before API 23 there is no write-settings permission to check, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * False with no cache service or a null or empty name; otherwise checks for the file at the
	 * path getCachePath gives.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Builds the "listening to" text: title with artist, album and year in parentheses, plus a
	 * stream's URI. Example: title "Song", artist "A", no album, year "2000" gives "Song (A,
	 * 2000)"; as a stream it becomes "Song (A, 2000) " followed by the URI. An item with no title
	 * uses its URI, or "" when that is empty too.
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				boolean haveArtist = false;
				boolean haveAlbum = false;
				boolean haveYear = false;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				if (artist != null && artist.length() > 0) haveArtist = true;
				if (album != null && album.length() > 0) haveAlbum = true;
				if (year != null && year.length() > 0) haveYear = true;

				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying = title + " (";
					if (haveArtist) {
						nowPlaying += artist;
						if (haveAlbum) {
							nowPlaying += (", " + album);
						}
						if (haveYear) nowPlaying += (", " + year);
					} else if (haveAlbum) {
						nowPlaying += album;
						if (haveYear) nowPlaying += (", " + year);
					} else if (haveYear) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}

				if (audioItem.isStream()) {
					// check if we already have other "now playing" info
					if (nowPlaying.length() > 0) {
						// if so, add some white space
						nowPlaying += " ";
					}

					// then add stream url
					nowPlaying += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = audioItem.uri;
				} else {
					nowPlaying = "";
				}
			}
		}

		// Every path goes through the listening_to format string, including a null item.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Checks in this order, each failure ending in a toast: external storage mounted, a playlist,
	 * a valid index, a non-live source, and a voice-capable device for the ringtone type. Only
	 * then is SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void startSetRingtoneService(int itemIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					selectedItem = playlist.getItem(itemIndex);
				}

				if (selectedItem != null) {
					if (selectedItem.source.isLive()) {
						String caption = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
						Toast.makeText(this, caption, Toast.LENGTH_LONG).show();
						return;
					} else {
						if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						} else {
							Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
							setRingtoneService.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.AUDIO_ITEM", selectedItem);
							setRingtoneService.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneService.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(setRingtoneService);
						}
					}
				} else {
					String errorText = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
				}
			} else {
				String errorText = getString(R.string.error_no_playlist);
				Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
			}
		} else {
			String errorText = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
			Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int stringId = R.string.ringtone;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringId);
	}

	/**
	 * Stores the pending action, then asks for WRITE_EXTERNAL_STORAGE, with an explanation dialog
	 * first when Android asks for a rationale. When the permission is already granted the ringtone
	 * service starts at once and the pending state is cleared; otherwise the grant comes back
	 * through onRequestPermissionsResult, keyed by the menu id used as request code.
	 */
	private void saveWithStoragePermission(int permissionRequestCode, int itemIndex) {
		this.permissionRequestCode = permissionRequestCode;
		this.pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							// The callback reads the request code from the field because it runs
							// after this method has returned.
							ActivityCompat.requestPermissions(Audio485604.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio485604.this.permissionRequestCode);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							Audio485604.this.permissionRequestCode = -1;
							Audio485604.this.pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio485604.this.permissionRequestCode = -1;
						Audio485604.this.pendingItemIndex = -1;
					}
				};
				showChoiceDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
			}
		} else {
			// A code other than the three menu ids starts nothing, but the pending state is still
			// cleared.
			switch (permissionRequestCode) {
			case MENU_ID_RINGTONE:
				startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_ID_NOTIFICATION_SOUND:
				startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_ID_ALARM_SOUND:
				startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			this.permissionRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package after the user agrees;
	 * onActivityResult with REQUEST_WRITE_PERMISSION then continues with the storage permission.
	 * Declining or cancelling clears the pending action.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int itemIndex) {
		this.permissionRequestCode = permissionRequestCode;
		this.pendingItemIndex = itemIndex;

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					Intent settingsPermissionRequest = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsPermissionRequest.setData(Uri.parse("package:com.peldador.kicauburungkutilangribut"));
					startActivityForResult(settingsPermissionRequest, REQUEST_WRITE_PERMISSION);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					Audio485604.this.permissionRequestCode = -1;
					Audio485604.this.pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio485604.this.permissionRequestCode = -1;
				Audio485604.this.pendingItemIndex = -1;
			}
		};

		showChoiceDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
	}

	private void showChoiceDialog(String caption, final DialogInterface.OnClickListener choiceListener, final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and switches on the button id; back or an outside tap
		// goes to the cancel listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(caption)
				.setPositiveButton(android.R.string.ok, choiceListener)
				.setNegativeButton(android.R.string.cancel, choiceListener)
				.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}


	private void applyToolbarTheme(int toolbarSwatchColor) {
		// -1 means no swatch color, so the primary color of the toolbar theme is used; the
		// secondary tint is derived from the primary, or equals it when no toolbar theme is set.
		if (toolbarSwatchColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			primaryTint = toolbarSwatchColor;
		}

		secondaryTint = primaryTint;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryTint);
		}

		// Playback buttons, title and times take the primary tint; only the shuffle and repeat
		// indicators take the secondary one.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(primaryTint);
		}

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if(currentTimeText != null) {
			currentTimeText.setTextColor(primaryTint);
		}

		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if(totalTimeText != null) {
			totalTimeText.setTextColor(primaryTint);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is created and reused, so each message replaces the previous one; null or
			// empty text shows nothing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updatePlayButtons(boolean isPlaying) {
		// A true argument counts only while the service holds this list, so another screen's
		// playback never shows the pause button here.
		if (isPlaying) isPlaying = isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isNewPageUrl(String url) {
		// False for null, and for the URL that failed last time.
		return (url != null && !url.equals(lastBadPageUrl));
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		// The task and item are released first; the dialog is built on the UI handler, where the
		// progress dialog is removed before the info dialog is shown.
		resetTrackInfo();
		uiHandler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

				// Empty is detected by identity with TrackInfo2.empty(), as well as by null.
				boolean emptyInfo = trackInfo == null || trackInfo == TrackInfo2.empty();

				String lineSeparator = System.getProperty("line.separator");

				String shoutcastInfo = "";

				if (!emptyInfo) {
					// A stream title reported by the server goes under the item title, two line
					// separators apart.
					if (trackInfo.getSongTitle().length() > 0) {
						trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
					} else {
						trackInfoTitle = audioItem.title;
					}

					// Five lines: online or offline, current and unique listeners, peak, maximum
					// and bitrate.
					shoutcastInfo = getString((trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator
							+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, trackInfo.bitrate)
					;
				} else {
					trackInfoTitle = audioItem.title;
				}

				trackInfoShoutcast = shoutcastInfo;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				updateTrackInfoViews();
				showingTrackInfo = true;
				resetTrackInfoScroll();
				showDialog(DIALOG_ID_TRACK_INFO);
			}
		});
	}

	// Hands the freshly loaded playlist to the service, keeping the playing track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getLock();
				// When the service's list is not equal to the one this screen showed and is not
				// sameAs the new one, the method returns before setPlaylist, so the service keeps
				// playing its own list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.sameAs(newPlaylist)) {
						return;
					}

					// The playing index is trusted only if that slot still holds the service's
					// current item; otherwise the item is searched in the new list by identity,
					// then by URI. Example: the service is at index 3, but after a reload the
					// track sits at 5, so indexOf gives 5.
					int playingIndex = servicePlaylist.getCurrentIndex();
					if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playingIndex = newPlaylist.indexOf(playingItem);
							if (playingIndex == -1) playingIndex = newPlaylist.indexOfUri(playingItem.uri);
						} else {
							playingIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}

				// The service's state is copied onto the list, so savePlaybackState records it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The new list is handed to the service even when the service had no list yet.
			// startPosition goes back to 0 each time a list is set here.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void savePlaybackState() {
		// Saves the first fully visible row (0 when none is) together with the list's state and
		// current index; refreshTrackList scrolls back to listIndex. commit writes synchronously
		// before onPause returns.
		if (listLayoutManager != null) {
			int currentCompletePosition = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentCompletePosition == -1) {
				currentCompletePosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentCompletePosition);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// Enum valueOf throws on a stored name that is not a ShuffleMode; SEQUENTIAL is the
			// default when nothing is stored.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Reached only when no preferences are returned; the list, then the service, then
		// SEQUENTIAL supply the mode.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			int tint;
			// SEQUENTIAL shows the shuffle icon in the secondary tint; SHUFFLE keeps the current
			// drawable and takes the primary tint.
			switch (shuffleMode) {
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = secondaryTint;
				break;
			case SHUFFLE:
				tint = primaryTint;
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// The activity's list is reshuffled on each switch to SHUFFLE; a switch to SEQUENTIAL only
		// changes the mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					// The service's list is shuffled only when matches reports it differs from the
					// activity's list, which was just shuffled above.
					shuffle = !servicePlaylist.matches(playlist);
				}

				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// The choice is stored in PLAYLIST_MODE, where getShuffleMode reads it back first.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// Same rules as getShuffleMode: a stored name must be a RepeatMode, and OFF is the
			// default.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			int tint;
			// OFF uses the plain repeat icon in the secondary tint; ONE_TRACK and ALL_TRACKS end
			// with the primary tint, ONE_TRACK with the repeat-one icon.
			switch (repeatMode) {
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = secondaryTint;
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = primaryTint;
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tint = primaryTint;
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				return;
			}

			icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The mode goes to the service, the list, the icon and the REPEAT_MODE preference, in that
		// order.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private boolean isPlaylistPlaying() {
		// True whenever the bound service holds a list sameAs this one, whether it is playing,
		// paused or stopped.
		return (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()));
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view cannot be found, so the title survives until the
		// view exists.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void playTrackAt(int index) {
        // Selects the track, hands the whole list to the service and sends a play intent with
        // TRACK_INDEX; nothing is sent when the adapter has no item there or the service is not
        // bound.
        if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", index);

				startService(playIntent);
                // Cleared so refreshPlaybackUi takes the new title from the service instead of
                // keeping the old one.
                trackTitleView = null;
				if (!serviceBound) {
					// bind to the service
					bindPending = true;
					// When not yet bound, onServiceConnected refreshes the controls once the bind
					// completes.
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void expandPlaylist() {
		// Registers a playlist built without resources, carrying the id and the saved modes, as
		// the manager's current list, then asks it to expand from the resource arrays and save the
		// result; the answer comes back as PLAYLIST_EXPANDED or ERROR.
		Intent expandIntent = new Intent("com.peldador.kicauburungkutilangribut.Audio485604.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio485604_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio485604/playlist_917309_782713_485604";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode  = getRepeatMode();
		builder.ownerClassName  = getClass().getName();

		Playlist currentPlaylist = builder.build();
		Audio485604_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		expandIntent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio485604_track_files);
		expandIntent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio485604_track_titles);
		expandIntent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio485604_track_descriptions);
		expandIntent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio485604_track_types);
		expandIntent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME", "Audio485604_playlist.json");
		expandIntent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshProgress();
	}

	private void startPlaylistLoad(long maxAge) {
		// The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
		// expandPlaylist.
		Intent loadIntent = new Intent("com.peldador.kicauburungkutilangribut.Audio485604.PlaylistManager.action.LOAD", null, this, Audio485604_PlaylistManager.class);
		loadIntent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME", "Audio485604_playlist.json");
		loadIntent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void refreshTrackList() {
		// The adapter is created on the first call and given the new list after that, and each
		// call restarts the cache sync.
		if (trackList == null) return;
		if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio485604);
			trackList.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		startCacheSync();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (listLayoutManager != null) listLayoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			boolean differentList;
			boolean autoPlayAllowed;
			// A track requested by the launch intent is played only if the service is stopped, or
			// is paused on a different list. The request is used up either way.
			if (autoPlayTrack >= 0) {
				differentList = !playlist.sameAs(audioService.getPlaylist());
				// Example: service paused on this same list, so no autoplay; paused on another
				// list, or stopped, so the track plays.
				autoPlayAllowed = audioService.isStopped() || (audioService.isPaused() && differentList);
				if (autoPlayAllowed) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// Without an autoplay request there is nothing left to do.
				if (!autoPlayPending) {
					return;
				}

				differentList = !playlist.sameAs(audioService.getPlaylist());
				autoPlayAllowed = audioService.isStopped() || (audioService.isPaused() && differentList);
				if (autoPlayAllowed) {
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Reconciles the cache records of this list in the background, once both the list and the
	 * cache service are there. A sync still running is cancelled first.
	 */
	private void startCacheSync() {
		// Runs only once both the list and the cache service exist, so both onServiceConnected for
		// the cache and refreshTrackList try it.
		if (playlist != null && cacheService != null) {
			if (cacheTask != null) cacheTask.cancel(true);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	private void updateRefreshProgress() {
		// Before the menu exists the request is kept in progressPending, and onCreateOptionsMenu
		// calls this again.
		boolean waitForAction = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			waitForAction = false;
		}

		progressPending = waitForAction;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	private void refreshPlaybackUi() {
		// initialize seekbar, track title, and sync UI with state of service
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			// The bar is enabled only while the service holds this list; otherwise everything is
			// reset to 0:00 and no_track.
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is showing, the title
					// view was reset, or it reads no_track.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
					}

					String currentTime;
					int currentPosition = audioService.getPosition();
					// A position of -1 from the service shows as progress 0 and 0:00, and a
					// duration of -1 shows as 0:00.
					if (currentPosition != -1) {
						// current song time is n/a when we are streaming a live feed, so check first
						seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTimeText(currentTime);

					String totalTime;
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					} else {
						totalTime = "0:00";
					}

					setTotalTimeText(totalTime);
					if (audioService.isPlaying()) {
						// Starts the ticker one second out; it keeps rescheduling itself while the
						// service plays.
						seekBar.postDelayed(progressTicker, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the service holds this list;
						// the time text follows the drag in any case.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Button states
				updatePlayButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				showTimeAndStopBlink();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		// The manager reads the list set just before startService, so the setCurrentPlaylist call
		// must come first.
		Intent saveIntent = new Intent("com.peldador.kicauburungkutilangribut.Audio485604.PlaylistManager.action.SAVE", null, this, Audio485604_PlaylistManager.class);
		saveIntent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME", "Audio485604_playlist.json");
		Audio485604_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio485604_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private void showTimeAndStopBlink() {
		// Does nothing until both the blink controller and the time view exist, so an early call
		// leaves the blink running.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    private boolean blinkVisible = false;
	/**
	 * Each run flips the time text between visible and invisible; the pace is set by
	 * BlinkController.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * A Handler made without a Looper binds to the thread that creates the activity, so posted
	 * runnables run there.
	 */
	private final Handler uiHandler = new Handler();
    /**
     * Updates the bar and time once per second while the service plays; when it stops playing the
     * next run does not repost. A position of -1 shows 0:00.
     */
    private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) { // current song time is n/a when we are streaming a live feed, so check first + stream server may not return position
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; used up by whichever
     * of refreshTrackList and onServiceConnected first has both the list and the service.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
			if (audioService != null) {
				if (isPlaylistPlaying()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) blinkController.start();
					}
				}
			}

            if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// When the service already holds a non-empty list sameAs this one, its instance is
				// adopted so both edit one object; an empty or missing service list is replaced by
				// this screen's list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.sameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
                } else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

                // Autoplay here runs without the stopped or paused checks that refreshTrackList
                // applies.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
					autoPlayPending = false;
                }
            }

			// The icons are redrawn from the saved preferences after connecting.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The shared cache file is selected before the records of Audio485604_cache.dat are
			// passed to mergeAndDelete, and only then does the sync run.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio485604_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			// Only the flag and cacheProxy are reset; cacheService stays set until onStop clears
			// it.
			cacheProxy = null;
		}
	};

	// =========================================================================
	// Implements AndromoActivity
	// =========================================================================

	@Override
	protected boolean isParentReachable() {
		// Reachability comes from the shared checker with "material" as argument.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		// Layout audio_main; the music controls are inflated into its stub in onCreate.
		setContentView(R.layout.audio_main);
	}

	// =========================================================================
	// Overrides Activity
	// =========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio485604_activity_title);

		// The controls are inflated from a ViewStub; NO_ID keeps the inflated root's own id, so
		// findViewById(R.id.music_controls) still finds it later.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			android.view.View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}


		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// A missing recycler view would throw here, since the list view is used without a null
		// check.
		trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);

		boolean haveTrackInfo = false;

		// The default color index is taken only while the field still holds its initial -1.
		if (colorIndex == -1) {
            colorIndex = ColorNames.getDefaultIndex(this);
        }

        // Restores the dialog texts, the failed URL, the pending item and the menu flags; a
        // pending item later sends 0 as the load age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadPageUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			haveTrackInfo = (gettingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
            	setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
          // Only the launch intent's AutoPlayTrack extra is kept; onCreate also clears
          // autoPlayPending.
          autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

		// When no load is running, an expandable list is loaded in the background and arrives
		// through PlaylistManagerReceiver; any other list is built from the resource arrays right
		// here and shown at once.
		if (!Audio485604_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
					R.array.Audio485604_track_types,
					R.array.Audio485604_track_files
			);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Example: info dialog open or an item pending, so 0 is sent; otherwise one day.
				long maxAge = (!(showingTrackInfo || haveTrackInfo) ? MAX_AGE_FOR_RELOAD_MILLISECS : 0);
				startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio485604/playlist_917309_782713_485604";
				Playlist.PlaylistBuilder resourceBuilder = builder
						.withResources(this,
								R.array.Audio485604_track_files,
										R.array.Audio485604_track_titles,
										R.array.Audio485604_track_descriptions,
										R.array.Audio485604_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
        } else {
			// While the manager is still loading, the flags are worked out again only on a fresh
			// start; a recreated activity keeps the restored ones.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
					this,
						R.array.Audio485604_track_types,
						R.array.Audio485604_track_files
				);
			}

			if (Audio485604_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
        }

		// The volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adFrame);
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// Theme colors apply until onToolbarSwatchReady supplies swatch colors.
		applyToolbarTheme(-1);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown as an action icon at all times, or removed from the menu.
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for manager-loaded lists; a progress request made before
		// the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) updateRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout adFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adFrame);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with the permission now granted the pending action
		// continues with the storage permission; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_PERMISSION) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					saveWithStoragePermission(permissionRequestCode, pendingItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the menu id from saveWithStoragePermission; only the first grant
		// result is checked, since one permission is asked.
		switch (requestCode) {
		case MENU_ID_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_ID_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MENU_ID_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending action is cleared on every path, including codes handled by the superclass.
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled and the pending item dropped before the activity goes.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
        // State is saved on each pause, so the list position and track survive the activity being
        // closed.
        savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The info dialog is refilled from the fields each time it shows, which covers a dialog
		// restored after recreation.
		if (id == DIALOG_ID_TRACK_INFO) {
			if (showingTrackInfo) updateTrackInfoViews();
		} else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
			// Showing the progress dialog is what starts the lookup: live sources go to the
			// stream's status page, other items to their asset or file tags.
			final AudioItem audioItem = gettingTrackItem;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					// A URL that failed last time gets the dialog with no server info, without a
					// new lookup.
					if (!isNewPageUrl(audioItem.uri)) {
						showTrackInfo(audioItem, TrackInfo2.empty());
					} else {
						gettingTrackItem = audioItem;
						MetadataTask.Listener callback = new MetadataTask.Listener() {
							@Override
							public void onMetadata(TrackInfo2 trackInfo) {
								if (trackInfo == null) trackInfo = TrackInfo2.empty();
								showTrackInfo(audioItem, trackInfo);
							}

							@Override
							public void onError(String url, int reason) {
								// Only an unreachable server or a page that is no status page
								// marks the URL as bad, so the next lookup skips it.
								if (reason == MetadataTask.NOT_A_STATUS_PAGE || reason == MetadataTask.UNREACHABLE) {
									lastBadPageUrl = url;
								}
							}
						};

						MetadataTask metadataTask = new MetadataTask(callback);
						this.trackInfoTask = metadataTask;
						metadataTask.execute(audioItem.uri);
					}
				} else {
					gettingTrackItem = audioItem;
					TrackInfoCallback fileCallback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
							resetTrackInfo();
							// The tag title wins over the item's. Without tags, artist, album and
							// year stay empty; the description always comes from the item.
							String title = info != null ? info.title : null;
							trackInfoTitle = (title != null && title.length() > 0 ? title : audioItem.title);
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							updateTrackInfoViews();
							showingTrackInfo = true;
							resetTrackInfoScroll();
							showDialog(DIALOG_ID_TRACK_INFO);
						}
					};

					// Assets are read through a file descriptor opened from the asset path,
					// relative to the playlist folder when there is a playlist.
					if (audioItem.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileCallback);
						trackInfoTask = assetMetadataTask;
						try {
							AssetFileDescriptor afd = getAssets().openFd(audioItem.assetPath(playlist != null ? playlist.folder : null));
							assetMetadataTask.execute(afd);
						} catch (IOException ioe) {
							// An asset that cannot be opened still produces an info dialog,
							// showing only the item's title and description.
							resetTrackInfo();
							uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
									resetTrackInfo();
									resetTrackInfoScroll();
									trackInfoTitle = audioItem.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									updateTrackInfoViews();
									showingTrackInfo = true;
									showDialog(DIALOG_ID_TRACK_INFO);
								}
							});
						}
					} else {
						// Any other item has its tags read from its URI.
						FileInfoTask fileInfoTask = new FileInfoTask(fileCallback);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(audioItem.uri);
					}
				}
			} else {
				// With no item to describe, the progress dialog is closed and the user told.
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						showingTrackInfo = false;
						Toast.makeText(Audio485604.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/** Ends the lookup: the task and the item it was for are dropped. */
	private void resetTrackInfo() {
		trackInfoTask = null;
		gettingTrackItem = null;
	}

	/** The next showing of the info dialog starts scrolled to the top; onPrepareDialog applies it. */
	private void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Copies the trackInfo* fields into trackInfoView, once the dialog has been created. A field
	 * that is null or empty is hidden together with its heading and divider line.
	 */
	private void updateTrackInfoViews() {
		// Nothing is filled until onCreateDialog has inflated the dialog view.
		if (trackInfoView == null) return;
		TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (titleView != null) {
			String dialogTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			titleView.setText(dialogTitle);
		}

		showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		// The saved scroll is applied only when a description is shown; post defers it until after
		// layout, when the scroll view can scroll.
		if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
			final ScrollView interiorView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			if (interiorView != null) {
				interiorView.post(new Runnable() {
					@Override
					public final void run() {
						interiorView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		}
	}

	/** Shows one field with its heading and line, or hides all three; true when the text is shown. */
	private boolean showTrackInfoField(int headingId, int lineId, int textId, String value) {
		boolean visible = value != null && value.length() > 0;
		View fieldHeader = trackInfoView.findViewById(headingId);
		View fieldLine = trackInfoView.findViewById(lineId);
		TextView fieldText = (TextView)trackInfoView.findViewById(textId);
		if (fieldHeader != null) fieldHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (fieldLine != null) fieldLine.setVisibility(visible ? View.VISIBLE : View.GONE);
		// The heading and line are updated even when the text view is missing.
		if (fieldText == null) return false;
		if (visible) fieldText.setText(value);
		fieldText.setVisibility(visible ? View.VISIBLE : View.GONE);
		return visible;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				// Checks the submenu entries that match the stored shuffle and repeat modes each
				// time the menu opens.
				MenuItem selectedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedItem != null) selectedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;
				default:
				case OFF:
					selectedId = R.id.repeat_mode_off;
					break;
				}

				MenuItem selectedItem = repeatMenu.findItem(selectedId);
				if (selectedItem != null) selectedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;

		String message = null;
		int id = item.getItemId();
		switch (id) {
		// Refresh saves the list position, then expands the list again through the manager.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();

			buildEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_off:
			// Shuffle entries apply the mode, then leave isHandled false so the superclass also
			// sees the item.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			isHandled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			isHandled = false;
			break;
		case R.id.repeat_mode_all:
			// Repeat entries apply only with a list; without one they fall through to the
			// superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				isHandled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				isHandled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				isHandled = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			break;
		case R.id.goto_current_track:
			// Scrolls to the current track, or shows a toast when there is none.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				if (listLayoutManager != null) listLayoutManager.scrollToPosition(playlist.getCurrentIndex());
				break;
			}
			message = getString(R.string.no_current_track);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			String nowPlaying;
			// With a track in the service, the text is its title, plus the URI for streams;
			// otherwise the list's current item is described; an empty result falls back to the
			// color name.
			if (audioService != null && audioService.hasTrack()) {
				nowPlaying = "";
				String nowPlayingText = audioService.getTrackTitle();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isStream()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// get requested item
				AudioItem requestedItem = playlist.getCurrentItem();
				nowPlaying = describeNowPlaying(requestedItem);
			} else {
				nowPlaying = "";
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, ColorNames.getName(this, colorIndex));
			}

			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
			startActivity(sharingIntent);
			break;
		default:
			isHandled = false;
			break;
		}

		if (!isHandled) {
			isHandled = super.onOptionsItemSelected(item);
		}

		return isHandled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		// Created once per id; afterwards onPrepareDialog refills it. Closing it by OK or cancel
		// clears showingTrackInfo, so it is not restored after recreation.
		case DIALOG_ID_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

			result = alertBuilder.create();
			break;
		case DIALOG_ID_GETTING_TRACK_INFO:
			ProgressDialog progressDlg = new ProgressDialog(this);
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			progressDlg.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops a running lookup and removes the
					// dialog, so the next showDialog builds it fresh.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
			});
			result = progressDlg;
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-loaded lists react: an EXPANDED status expands again, a SAVED one loads
		// with a one-day age, any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio485604_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(MAX_AGE_FOR_RELOAD_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause sets this back to false.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle toSave) {
		super.onSaveInstanceState(toSave);

        // The item is saved only while a lookup is pending.
        if (gettingTrackItem != null) toSave.putParcelable("GettingTrackInfo", gettingTrackItem);
		// Key must match the one read in onCreate.
		toSave.putString("LastBad7Html", lastBadPageUrl);
        toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read only while it is showing; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View interiorView = trackInfoView.findViewById(R.id.scrollview);
            if (interiorView != null) {
                trackInfoScrollY = interiorView.getScrollY();
                toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        toSave.putString("TrackInfoTitle", trackInfoTitle);
        toSave.putString("TrackInfoAlbum", trackInfoAlbum);
        toSave.putString("TrackInfoArtist", trackInfoArtist);
        toSave.putString("TrackInfoYear", trackInfoYear);
        toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
        toSave.putString("TrackInfoDescription", trackInfoDescription);

        toSave.putBoolean("StartProgressWhenActionReady", progressPending);
		toSave.putBoolean("NeedRefreshAction", needRefreshAction);
		toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
		toSave.putString("StatusText", statusText);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the list to the service and plays its current track, or index 0 when
            // there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio485604.this, audioService.getClass()));
                }
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,  Audio485604.this, audioService.getClass()));
				}
            } else if (id == R.id.prev) {
				// With the service on this list the command goes to it; otherwise the selection
				// only moves in this list and nothing plays.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(),  null, Audio485604.this,  audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, Audio485604.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				boolean haveMessage = true;
				String toastMessage = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					toastMessage = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					toastMessage = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					toastMessage = getString(R.string.repeat_is_off);
					break;
				default:
					haveMessage = false;
					break;
				}

				if (haveMessage) {
					setRepeatMode(repeatMode, toastMessage);
				}
            }
        }
    }

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		// The item id is the track position and the group id is the action, as set up in
		// onCreateTrackContextMenu.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			// Ringtone-type actions first need the write-settings permission, then storage, and
			// only then start the ringtone service.
			case MENU_ID_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(MENU_ID_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(MENU_ID_RINGTONE, position);
					}
				}
				break;
			case MENU_ID_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(MENU_ID_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(MENU_ID_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case MENU_ID_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(MENU_ID_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(MENU_ID_ALARM_SOUND, position);
					}
				}
				break;
			// Shares the selected track's description, falling back to the color name when it is
			// empty.
			case MENU_ID_SHARE:
				if (shareMenuEnabled) {
					Intent selectedIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String nowPlaying = describeNowPlaying(selectedItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, ColorNames.getName(this, colorIndex));
							}

							selectedIntent = new Intent(android.content.Intent.ACTION_SEND);
							selectedIntent.setType("text/plain");
							selectedIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
						} else {
							String errorText = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
						}
					} else {
						String errorText = getString(R.string.error_no_playlist);
						Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
					}

					if (selectedIntent != null) {
						startActivity(selectedIntent);
					}
				}
				break;
			// Remembers the item and shows the progress dialog; onPrepareDialog then starts the
			// lookup.
			case CONTEXT_MENU_ID_TRACK_INFO:
				if (playlist != null) {
					AudioItem requestedItem = playlist.getItem(position);
					if (requestedItem != null) {
						requestedItem.source.isLive();
						gettingTrackItem = requestedItem;
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}

				break;
			// Downloads through the bound cache service, or sends a DOWNLOAD intent when it is not
			// bound; live and uncacheable items are skipped.
			case MENU_ID_CACHE_ITEM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						String audioItemUrl = audioItem.uri;
						if (cacheService != null) {
							cacheService.download(audioItemUrl);
						} else {
							Intent downloadIntent = new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.DOWNLOAD", null,  getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI", audioItemUrl);
							downloadIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY", false);

							startService(downloadIntent);
						}
					}
				}

				break;
			// Builds a PendingIntent that plays this track through AudioService and carries a
			// pending LOAD intent for the list, then hands it to the download as its autoplay
			// intent.
			case MENU_ID_PLAY_CACHED_ITEM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						// IdGenerator.next gives each PendingIntent its own request code, so a new
						// one does not match and reuse an earlier one.
						int playRequestCode = IdGenerator.next();

						Playlist servicePlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent playServiceIntent = new Intent("com.peldador.kicauburungkutilangribut.audio.action.PLAY", null, this, AudioService.class);
						playServiceIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", position);
						playServiceIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);
						if (servicePlaylist != null) {
							playServiceIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYLIST_ID", servicePlaylist.id);
						}

						String actionPrefix = Audio485604_PlaylistManager.getActionPrefix();
						playServiceIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playServiceIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.TITLE", itemTitle);
						}

						Intent loadServiceIntent = Audio485604_PlaylistManager.createLoadIntent(this,
                            "Audio485604_playlist.json");

						playServiceIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                            this, IdGenerator.next(), loadServiceIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playServiceIntent, 0);
						if (playPendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							String errorText = getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_ID_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String audioItemUrl = audioItem.uri;
						cacheService.cancelDownload(audioItemUrl);
					}
				}
				break;
			case MENU_ID_DELETE_CACHED:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String audioItemUrl = audioItem.uri;
						if (cacheService != null) {
							cacheService.deleteCached(audioItemUrl);
						} else {
							Intent deleteIntent = new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI", audioItemUrl);
							startService(deleteIntent);
						}
					}
				}

				break;
			case SET_PAUSE_ID:
				// Pause, stop and restart act only on the current track of the list the service
				// holds.
				if (audioService != null && playlist != null) {
					boolean isPlaylistPlaying = playlist.sameAs(audioService.getPlaylist());
					boolean canPauseItem = isPlaylistPlaying && playlist.isCurrentIndex(position);
					if (canPauseItem) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}

				break;
			case SET_STOP_ID:
				if (audioService != null && playlist != null) {
					boolean isPlaylistPlaying = playlist.sameAs(audioService.getPlaylist());
					boolean canStopItem = isPlaylistPlaying && playlist.isCurrentIndex(position);
					if (canStopItem) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}

				break;
			case SET_RESTART_ID:
				// The current track is sought to 0; any other track only has its cached progress
				// reset, and only while the cache is bound. The rows are redrawn after either.
				if (audioService != null && playlist != null) {
					boolean restarted = false;
					boolean isPlaylistPlaying = playlist.sameAs(audioService.getPlaylist());
					boolean canRestartItem = isPlaylistPlaying && playlist.isCurrentIndex(position);
					if (canRestartItem) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setProgress(playlist.getItemUri(position), 0);
						restarted = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
							restarted = true;
						}
					}

					if (restarted) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case SET_PLAY_ID:
			// Both play entries play the track at once.
			case SET_PLAY_NOW_ID:
				playTrackAt(position);

				buildEventName();
				getActivityTitleForAnalytics();

				break;
			default:
				// Group ids not listed above go to the superclass, as does an item id of -1.
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// check if playback service bound
		if (!serviceBound && !bindPending) {
			bindPending = true;

			// Binds with the START action; bindPending stops a second bind before the connection
			// arrives.
			Intent playIntent = new Intent("com.peldador.kicauburungkutilangribut.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the player; once connected it picks the cache file.
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind is tried again on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
		// app reach them.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.peldador.kicauburungkutilangribut.broadcast.STATE_CHANGED");
			filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.POSITION_CHANGED");
			filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.TRACK_CHANGED");
			filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.peldador.kicauburungkutilangribut.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.peldador.kicauburungkutilangribut.Audio485604.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.peldador.kicauburungkutilangribut.Audio485604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.peldador.kicauburungkutilangribut.Audio485604.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.peldador.kicauburungkutilangribut.Audio485604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.peldador.kicauburungkutilangribut.Audio485604.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio485604.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

        // The controls are reset at once; onServiceConnected fills them once the bind completes.
        refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The blink starts again in onServiceConnected, once onStart binds the player.
		showTimeAndStopBlink();

		// Manager-loaded lists are saved on each stop unless a save is already running.
		if (playlistExpandable && !Audio485604_PlaylistManager.isSaving(this)) {
            savePlaylist();
		}

		// A running cache sync is cancelled, since cacheService is cleared below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when bound or when a bind is still pending, then resets both flags so onStart
		// binds again.
		if(serviceBound || bindPending){
            unbindService(playerConnection);
            serviceBound = false;

			bindPending = false;
       }

		// Unbound, the cache service saves its changed records and ends.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so the next refresh looks them up again, and the refresh
		// progress ends.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

    @Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarDetailsColor) {
		// A swatch color of -1 keeps the controls' background; the details color then drives the
		// tints.
		if (toolbarSwatchColor != -1) {
			toolbarColor = toolbarSwatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(toolbarDetailsColor);
	}

	// =========================================================================
	// Implements PlaylistAdapter.ItemClickListener
	// =========================================================================

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; any other one plays at once.
		if (position < 0) return;

        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
	}

	// =========================================================================
	// Implements PlaylistAdapter.OnTrackContextMenuListener
	// =========================================================================

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry puts the action in its group id and the track position in its item id; an
		// invalid position adds no entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            // The ringtone entry appears only on voice-capable devices.
            if (ringtoneMenuEnabled && isVoiceCapable()) {
				menu.add(MENU_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(MENU_ID_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(MENU_ID_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(MENU_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
