/*
 * An activity that lists a playlist of audio tracks and plays them through a bound AudioService,
 * with play, pause, previous, next, shuffle and repeat controls, a seek bar and a current-time
 * readout. A bound AudioCacheService tracks downloads of tracks. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves, unbinds and unregisters them, so
 * calls into the services are guarded. The playlist is built straight from string-array resources,
 * or for an expandable list it comes from the playlist manager service, whose PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts replace the playlist field and pass it to the player through
 * syncServicePlaylist. Shuffle and repeat modes persist in shared preferences and are copied into
 * both the local and the service playlist, while row context menus set sounds, share text, show
 * track info in a dialog and drive the cache.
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

public class Audio485584 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	/**
	 * Last text handed to setTrackTitle, kept even when no title view exists. Several places
	 * compare it with R.string.no_track to decide whether the title may be overwritten, and it is
	 * saved and restored across recreation.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it can
	 * still point at the service until the activity is destroyed.
	 */
	private AudioService audioService;

	/**
	 * True between the cache connection's onServiceConnected and either its onServiceDisconnected
	 * or onStop, which resets it by hand after unbinding.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * At most one sync is tracked: startCacheSync cancels the previous task before starting a new
	 * one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog; null until that dialog has been
	 * created, which updateTrackInfoViews and onSaveInstanceState both check.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of dialog 2's scroll view. onSaveInstanceState reads it from the live
	 * view, onCreate restores it, and updateTrackInfoViews scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the text dialog 2 shows; each empty or null one hides its
	 * heading, divider and text. They travel through the saved-state bundle so the dialog can be
	 * rebuilt after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info dialog 3 is still waiting for; it is parcelled into saved state, so a
	 * rotation during a lookup makes onCreate treat track info as being restored.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, cancelled when dialog 3 is cancelled and when the activity is
	 * destroyed.
	 */
	TrackInfoTask loadTask;
	/**
	 * Uri of the last live stream whose metadata came back empty. It is written from the
	 * track-info listener and read by isNewPageUrl.
	 */
	volatile String lastBadPageUrl;

	/**
	 * True when the track resources need the playlist manager to expand them. It chooses the load
	 * path in onCreate, whether onStop saves the list, and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first moment both the playlist and the service are present plays track 0,
	 * after which it is cleared; onServiceConnected and refreshPlaylistView both check it.
	 */
	private boolean startPlaybackPending;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingConfig;

	/**
	 * Display rotation read in onCreate; stays -1 when no display is returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch extra "AutoPlayTrack", -1 for none. Whichever of
	 * onServiceConnected and refreshPlaylistView first runs with both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item, or null before the menu exists or when refresh was removed from it;
	 * startRefreshAnimation falls back to progressWhenReady while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation was requested before the menu existed, so
	 * onCreateOptionsMenu starts it once the item is found. Saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
	 */
	private boolean needRefresh;

	/**
	 * True while dialog 2 is meant to be on screen; its OK button and cancelling clear it, and it
	 * is saved so the dialog's views are refilled after rotation.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	private Playlist playlist;

	private CacheEventListener cacheEventListener;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Index handed to ColorNames, -1 until onCreate picks the default; its name fills the share
	 * text when nothing else is available.
	 */
	int colorIndex = -1;

	/**
	 * The pair pendingRequestCode and pendingTrackPosition remembers which sound type (1 ringtone,
	 * 2 notification, 3 alarm) and which row wait on a permission. Both are -1 when nothing is
	 * pending, and every grant, denial or cancel path resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private static boolean ready = true;
	/**
	 * One checker shared by all instances, used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Builds the share text for one item. The title comes first, then album, artist and year in
	 * that order inside one pair of parentheses, comma separated; for example title "A" with only
	 * artist "B" gives "A (B)". A stream item also gets its uri appended after a space. With no
	 * title the uri alone is used and nothing is appended. The result is always wrapped by
	 * R.string.listening_to, even when the inner text is empty.
	 */
	private String buildNowPlayingText(AudioItem playbackItem)
	{
		String audioTrackNowPlayingText = "";

		if (playbackItem != null)
		{
			boolean audioTrackHasTitle = false;
			String audioTrackTitle = playbackItem.title;

			if (audioTrackTitle != null && audioTrackTitle.length() > 0)
			{
				audioTrackNowPlayingText = audioTrackTitle;
				boolean audioTrackHasOtherInfo = false;

				String audioTrackAlbum = playbackItem.album;
				boolean audioTrackHasAlbum = (audioTrackAlbum != null && audioTrackAlbum.length() > 0);

				String audioTrackArtist = playbackItem.artist;
				boolean audioTrackHasArtist = (audioTrackArtist != null && audioTrackArtist.length() > 0);

				String audioTrackYear = playbackItem.year;
				boolean audioTrackHasYear = (audioTrackYear != null && audioTrackYear.length() > 0);

				// The opening parenthesis is added only when at least one of album, artist or year
				// is present, and the closing one below uses the same flag, so they always pair
				// up.
				if (audioTrackHasAlbum || audioTrackHasArtist || audioTrackHasYear)
				{
					audioTrackHasOtherInfo = true;
					audioTrackNowPlayingText += " (";
				}

				if (audioTrackHasAlbum)
				{
					audioTrackNowPlayingText += audioTrackAlbum;

					if (audioTrackHasArtist)
						audioTrackNowPlayingText += ", " + audioTrackArtist;

					if (audioTrackHasYear)
						audioTrackNowPlayingText += ", " + audioTrackYear;
				}
				else if (audioTrackHasArtist)
				{
					audioTrackNowPlayingText += audioTrackArtist;

					if (audioTrackHasYear)
						audioTrackNowPlayingText += ", " + audioTrackYear;
				}
				else
				{
					if (audioTrackHasYear)
						audioTrackNowPlayingText += audioTrackYear;
				}

				if (audioTrackHasOtherInfo)
					audioTrackNowPlayingText += ")";

				if (playbackItem.isStream())
				{
					if (audioTrackNowPlayingText.length() > 0)
						audioTrackNowPlayingText += " ";

					audioTrackNowPlayingText += playbackItem.uri;
				}
			}
			else
			{
				// Without a title the uri stands alone; when the uri is also missing the inner
				// text stays empty.
				String uri = playbackItem.uri;

				if (uri != null && uri.length() > 0)
				{
					audioTrackNowPlayingText = playbackItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, audioTrackNowPlayingText);
	}

	/**
	 * Runs after onStart or playTrack binds the player. It reconciles this activity's playlist
	 * with the one the service already holds, then consumes any pending autoplay request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// called when the connection with the service is established
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updateControls();

			if (audioService != null)
			{
				// Restarts the paused-time blink that onStop stopped, but only when the service is
				// paused on this same playlist.
				if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty playlist that is the same as ours, the
				// activity adopts the service's object so both share one current index and state.
				// An empty or missing service playlist is replaced by ours. A different non-empty
				// one is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.sameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Resetting startPosition and turning auto start off means handing over
						// the playlist does not by itself begin playback.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				// A launch-requested track takes precedence over startPlaybackPending; both flags
				// are cleared once used so a later reconnect does not play again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;

					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					playTrack(0);

					startPlaybackPending = false;
				}
			}

			// Indicators are redrawn from the stored preferences, which are what getShuffleMode
			// and getRepeatMode read first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// called when the service has crashed or been killed
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Once connected, the cache service is pointed at "audio_cache.dat" and the
			// per-activity "Audio485584_cache.dat" is merged into it before a sync of the playlist
			// against the cache starts.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio485584_cache.dat");

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Dropping the listener here leaves nothing pointing at a service that has gone away.
			cacheEventListener = null;
		}
	};

	/**
	 * Returns "audio_event", built from its lower-cased parts.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Receives the player's local broadcasts. Everything is ignored unless the service is playing
	 * this activity's playlist, so broadcasts from another playlist never change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.peldador.kicauburungkutilangribut.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.STATE");
				intent.getIntExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);

				// valueOf throws when the state extra is missing or names no PlaybackState
				// constant.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing resets the seek bar and time to the start and shows the pause
					// button before the track actually plays.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.start();
						break;

					case Stopped:
						// onStop sets seekBar to null, so the view is looked up again before the
						// bar is reset.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();

						// A title other than the no-track text is cleared when playback stops; the
						// no-track text itself is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}

				// Rows are redrawn so the adapter can reflect the new state of the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.peldador.kicauburungkutilangribut.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while the seek bar reference is null, as it is
				// after onStop until updateControls runs again.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.peldador.kicauburungkutilangribut.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.peldador.kicauburungkutilangribut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track string. A non-empty text that arrives while
				// the service is stopped and the title shows something other than no-track blanks
				// the title instead.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}

				setTrackTitle(text);
			}
			else if (!"com.peldador.kicauburungkutilangribut.broadcast.TRACK_CHANGED".equals(action)
					&& "com.peldador.kicauburungkutilangribut.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors start as the same translucent white and are overwritten by applyToolbarColors,
	 * which tints the controls with them.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL and any other
	 * value set the shuffle icon and tint it with inactiveColor. Nothing happens when the layout
	 * has no shuffle indicator.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int shuffleColor;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = inactiveColor;
					break;

				case SHUFFLE:
					shuffleColor = activeColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist, reshuffling it when turning shuffle on. The
	 * service playlist is reshuffled only when there is no local playlist or
	 * servicePlaylist.matches(playlist) is false. The mode is stored under PLAYLIST_MODE, which
	 * getShuffleMode reads first, and a toast appears only when a message is passed; the options
	 * menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, redraws the indicator and
	 * stores the mode under REPEAT_MODE, which getRepeatMode reads first; a toast appears only for
	 * a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
	 * activeColor, and ALL_TRACKS the plain repeat icon in activeColor; any other value falls back
	 * to the inactive plain icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int repeatColor;

			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = inactiveColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatColor = activeColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatColor = activeColor;
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still in progress is also undone.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * The blinker may have left the time hidden, so stopping it always makes the time visible
	 * again; nothing happens before the time view has been looked up.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * These flags choose which row context-menu entries and whether the share menu item appear,
	 * and they are checked again when an entry is selected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean currentTimeVisible = false;
	private final Handler handler = new Handler();

	// toggles the current time while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (currentTimeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time once, then schedules itself again one second later while the
	 * service reports playing, so the chain ends by itself on pause or stop. A position of -1
	 * means none is known: the bar gets -1 and the text shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	/**
	 * The common guard for UI updates: true only when both the service and a local playlist exist
	 * and the service's playlist is the same as the local one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && (playlist.sameAs(audioService.getPlaylist()));
	}

	/**
	 * Builds a row's menu. The group id encodes the action (6 info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share) and the item id carries the row position, which onContextItemSelected
	 * decodes. Ringtone is offered only on devices with a phone radio, and invalid positions get
	 * no menu at all.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id set in the row menu, with the item id as the playlist index.
	 * Groups 1 to 3 set sounds, 4 shares, 6 shows track info, and 11 to 19 drive caching and
	 * playback of a row. Cases that break out of the switch still report the item as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();

		// An item id of -1 carries no row, so it goes straight to the base class.
		if (itemId != -1)
		{
			Intent intent = null;

			switch (item.getGroupId())
			{
				// Sound types first need permission to write system settings; without it the user
				// is sent to the settings screen, and onActivityResult resumes the request.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							startSetSoundWithPermission(1, itemId);
						else
							requestWriteSettingsPermission(1, itemId);
						return true;
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							startSetSoundWithPermission(2, itemId);
						else
							requestWriteSettingsPermission(2, itemId);
						return true;
					}
					break;

				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							startSetSoundWithPermission(3, itemId);
						else
							requestWriteSettingsPermission(3, itemId);
						return true;
					}
					break;

				case 4:
					if (shareEnabled)
					{
						// Sharing a row uses buildNowPlayingText; a missing playlist or item shows
						// an error toast and no share sheet is opened.
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(itemId);
							if (selectedItem != null)
							{
								String message = buildNowPlayingText(selectedItem);
								if (message.length() == 0)
									message = getString(R.string.listening_to, ColorNames.getName(this, colorIndex));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;

				// Group 12 downloads a cacheable, non-live row without playing it, through the
				// bound cache service or, while unbound, through a DOWNLOAD intent with AUTOPLAY
				// set to false.
				case 12:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(selectedItem.uri);
								return true;
							}

							intent = new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY", false);

							startService(intent);

							return true;
						}
					}
				}
				break;

				// Group 11 downloads a cacheable, non-live row and plays it when done. It builds a
				// pending PLAY intent for that track, carrying the playlist id, the manager's
				// action prefix, the title and a pending intent that reloads the playlist from its
				// JSON file, and hands it to the cache service.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive())
						{
							// Request codes come from IdGenerator.next(), because pending intents
							// with the same request code and equal intents would resolve to the
							// same PendingIntent.
							int requestCode = IdGenerator.next();
							Playlist playlistRef = playlist;
							String title = selectedItem.title;

							// The player loads this list from its saved file, so it is saved first.
							savePlaylist();
							Intent playIntent = new Intent("com.peldador.kicauburungkutilangribut.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);

							if (playlistRef != null)
								playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYLIST_ID", playlistRef.id);

							playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYLIST_MANAGER_PREFIX",
									Audio485584_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.TITLE", title);

							Intent loadIntent = Audio485584_PlaylistManager.newLoadIntent(this, "Audio485584_playlist.json");
							playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							// When no pending intent could be made the user is told the audio
							// service could not start, and the item still counts as handled.
							if (playPendingIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
								}
								else
								{
									intent = new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY", true);
									intent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY_INTENT", playPendingIntent);

									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}

							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;

				// Groups 14 and 15 both play the chosen row.
				case 14:
				case 15:
				{
					playTrack(itemId);
				}

				getEventName();
				getActivityTitleForAnalytics();
				return true;

				// Groups 16 and 17 pause or stop only when the row is the current track of the
				// playlist the service is playing; otherwise the switch breaks out.
				case 16:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);

							return true;
						}
					}
				}
				break;

				case 17:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);

							return true;
						}
					}
				}
				break;

				// Group 18 rewinds a row. For the service's current track it seeks to 0 and also
				// resets the stored progress; for any other row it only resets the progress kept
				// by the cache service. Rows are redrawn when either happened.
				case 18:
				{
					boolean rewound = false;

					if (audioService != null && playlist != null)
					{
						if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setProgress(playlist.getItemUri(itemId), 0);

							rewound = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(itemId), 0);

							rewound = true;
						}

						if (rewound)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				break;

				// Group 19 deletes a row's cached file, through the bound service or a DELETE
				// intent when unbound.
				case 19:
				{
					AudioItem selectedItem = null;

					if (playlist != null)
					{
						selectedItem = playlist.getItem(itemId);
						if (selectedItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCached(selectedItem.uri);
								return true;
							}
							else
							{
								intent = new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI", selectedItem.uri);

								startService(intent);

								return true;
							}
						}
					}
				}
				break;

				// Group 13 cancels a download and needs the bound cache service; there is no
				// intent fallback.
				case 13:
				{
					AudioItem selectedItem = null;

					if (playlist != null && cacheService != null)
					{
						selectedItem = playlist.getItem(itemId);
						if (selectedItem != null)
						{
							cacheService.cancelDownload(selectedItem.uri);
							return true;
						}
					}
				}
				break;

				// Group 6 stores the row as pendingItem and shows dialog 3; the lookup itself
				// starts in onPrepareDialog.
				case 6:
				{
					AudioItem selectedItem = null;

					if (playlist != null)
					{
						selectedItem = playlist.getItem(itemId);
						if (selectedItem != null)
						{
							selectedItem.source.isLive();

							pendingItem = selectedItem;
							showDialog(3);
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the fixed key "material".
		return Audio485584.parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio485584_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base onCreate runs first; setContentView below is overridden to install the
		// audio_main layout.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio485584_activity_title);

		// The layout holds a stub that is replaced by the music_controls layout; if inflation
		// returns nothing the stub is hidden.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);

			// An inflated id of NO_ID leaves the inflated root with the id it has in its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsStub.inflate();

			if (inflatedView == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Transport and indicator buttons all route clicks to onClick, which tells them apart by
		// view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);
		// colorIndex is still -1 on a fresh instance, so the default color name index is picked
		// here.
		if (colorIndex == -1)
			colorIndex = ColorNames.getDefaultIndex(this);

		boolean restoringTrackInfo = false;

		// Restores the track-info and menu state written by onSaveInstanceState. A saved
		// pendingItem means a lookup was running, which counts as restoring track info.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadPageUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = getIntent();
		if (launchIntent != null)
		{
			// -1 is the default when the launch intent asks for no track.
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// When the manager is not already loading, an expandable playlist is requested from the
		// manager and a plain one is built at once from the resource arrays.
		if (!Audio485584_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio485584_track_types, R.array.Audio485584_track_files);

			if (playlistExpandable)
			{
				// The saved list may be up to 24 * 60 * 60 * 1000 = 86,400,000 ms old, but the age
				// is 0 while a track info dialog is shown or being restored.
				long maxAgeMilliseconds = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
				needRefresh = true;

				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				// A plain playlist is built directly from the resource arrays with a fixed id and
				// the stored shuffle and repeat modes, then shown.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio485584/playlist_917309_782713_485584";

				Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio485584_track_files,
						R.array.Audio485584_track_titles,
						R.array.Audio485584_track_descriptions,
						R.array.Audio485584_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();

				playlist = trackBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// With a load already in progress nothing new is requested; the manager's broadcasts
			// bring the playlist. Only a fresh start works out expandability here, as a restored
			// instance already has it from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio485584_track_types,
						R.array.Audio485584_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio485584_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			rotation = display.getRotation();

		// -1 asks applyToolbarColors to take the colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * From API 23 writing system settings needs a separate user grant, read from
	 * Settings.System.canWrite; earlier versions always allow it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Request codes 1 to 3 match the sound-type menu groups, so a granted storage permission
	 * resumes setAsSound for the stored row. Pending state is cleared afterwards whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				break;

			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Stores the request, then asks for confirmation. Accepting opens the system write-settings
	 * screen for this package with request code 50, answered in onActivityResult; declining or
	 * cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.peldador.kicauburungkutilangribut"));
						startActivityForResult(writeSettingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	/**
	 * The settings screen's result code is not used; the permission is read again, and only a
	 * complete pending pair resumes the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackPosition != -1)
					startSetSoundWithPermission(pendingRequestCode, pendingTrackPosition);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Second gate after settings: external storage write permission. With a rationale pending a
	 * dialog explains first, else the permission is requested directly. With it granted the sound
	 * is set and the pending pair cleared.
	 */
	private void startSetSoundWithPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode, set on entry, serves as the request code so
								// onRequestPermissionsResult knows which sound type to resume.
								ActivityCompat.requestPermissions(Audio485584.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});

				return;
			}

			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		switch (requestCode)
		{
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Needs mounted external storage. Live streams are refused, and so is the ringtone type on
	 * devices without a phone radio. Otherwise the item, the playlist folder and the
	 * RingtoneManager type go to SetRingtoneService.
	 */
	private void setAsSound(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem playbackItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
					playbackItem = playlist.getItem(position);

				if (playbackItem != null)
				{
					if (playbackItem.source.isLive())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.AUDIO_ITEM", playbackItem);
							intent.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Assumes a phone is present unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhone = true;

		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasPhone = false;
		}

		return hasPhone;
	}

	/**
	 * Expands the refresh item's action view when the menu is ready; otherwise it records the
	 * request in progressWhenReady. When the item exists the flag ends up false.
	 */
	private void startRefreshAnimation()
	{
		boolean progressReadyPending = false;

		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
		else
			progressReadyPending = true;

		progressWhenReady = progressReadyPending;
	}

	/**
	 * Collapses the refresh view and drops any deferred request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);

		progressWhenReady = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Player type is read again on every start from the podcast preferences.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// The START action with player type 0 binds the player and lets BIND_AUTO_CREATE
			// create the service if needed.
			Intent intent = new Intent("com.peldador.kicauburungkutilangribut.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the player, and unbound in onStop.
		bindService(new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are created and registered only when onStop has cleared them, so one start
		// registers each at most once.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.peldador.kicauburungkutilangribut.broadcast.STATE_CHANGED");
			filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.POSITION_CHANGED");
			filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.TRACK_CHANGED");
			filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.peldador.kicauburungkutilangribut.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.peldador.kicauburungkutilangribut.Audio485584.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.peldador.kicauburungkutilangribut.Audio485584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.peldador.kicauburungkutilangribut.Audio485584.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.peldador.kicauburungkutilangribut.Audio485584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.peldador.kicauburungkutilangribut.Audio485584.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Before the connection arrives, audioService may still be null, in which case
		// updateControls shows the no-track state.
		updateControls();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * The same click listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).
			setMessage(confirmMessage).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener).
			create().show();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			// Play hands the local playlist to the service and plays its current index, or index 0
			// with no playlist.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					intent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service is on another playlist, previous and next only move the local
				// current index and redraw, without starting playback.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}

			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The blink starts again in onServiceConnected, once onStart binds the player.
		stopBlinking();

		// An expandable list is saved unless the manager is already saving one.
		if (playlistExpandable && !Audio485584_PlaylistManager.isSaving(this))
			savePlaylist();

		// A sync still running would otherwise keep using the activity and cache service after
		// unbinding.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbindService does not call onServiceDisconnected, so the flags are reset here by hand.
		// audioService itself stays set until onDestroy. A bind still in flight is undone too.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unbinding lets the cache service save its file when no one else holds it.
		unbindService(cacheConnection);
		cacheBound = false;

		// Receivers are unregistered and set to null so the next onStart registers fresh ones.
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are set to null so later updates look them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Pause is shown only while playing this activity's playlist; in every other case play is
	 * shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (isPlaying && isPlayingThisPlaylist())
		{
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);

			if (playButton != null)
				playButton.setVisibility(View.GONE);

			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);

			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);

			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);

			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);

			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int darkVibrantColor, int vibrantColor)
	{
		// -1 means no dark vibrant color was found; the controls then keep their background.
		if (darkVibrantColor != -1)
		{
			toolbarColor = darkVibrantColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(vibrantColor);
	}

	/**
	 * Picks activeColor from the given color, or from the toolbar theme's primary color when given
	 * -1. If there is no toolbar theme activeColor keeps its previous value. inactiveColor is the
	 * theme's secondary color derived from activeColor, or equal to activeColor without a theme.
	 * Transport buttons and texts use the active color, the two indicators the inactive one.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}

		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if (buttonView != null)
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		buttonView = (ImageView)findViewById(R.id.pause);
		if (buttonView != null)
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(activeColor);

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(activeColor);

		buttonView = (ImageView)findViewById(R.id.prev);
		if (buttonView != null)
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		buttonView = (ImageView)findViewById(R.id.next);
		if (buttonView != null)
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonView != null)
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		buttonView = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonView != null)
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(activeColor);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running
			// lookup, clears the lookup state and removes the dialog so it is not kept for reuse.
			case 3:
				ProgressDialog progress = new ProgressDialog(this);

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (loadTask != null)
						{
							loadTask.cancel(true);

							resetTrackInfo();

							removeDialog(3);
						}
					}
				});

				return progress;

			// Dialog 2 inflates trackInfoView, which updateTrackInfoViews fills; OK and cancel
			// both mark it as no longer showing.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Copies the trackInfo* fields into the views of dialog 2. Before the dialog has been created there
	 * are no views, and onPrepareDialog fills them when it opens.
	 */
	void updateTrackInfoViews()
	{
		if (trackInfoView == null)
			return;

		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
					: getString(R.string.track_has_no_title));

		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

		// Each field hides its heading, divider and text together when empty, so the dialog has no
		// blank sections.
		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText(trackInfoArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		View albumLine = trackInfoView.findViewById(R.id.album_line);
		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
		{
			if (albumHeading != null)
				albumHeading.setVisibility(View.VISIBLE);
			if (albumLine != null)
				albumLine.setVisibility(View.VISIBLE);
			if (albumText != null)
			{
				albumText.setText(trackInfoAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (albumHeading != null)
				albumHeading.setVisibility(View.GONE);
			if (albumLine != null)
				albumLine.setVisibility(View.GONE);
			if (albumText != null)
				albumText.setVisibility(View.GONE);
		}

		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		View yearLine = trackInfoView.findViewById(R.id.year_line);
		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

		if (trackInfoYear != null && trackInfoYear.length() > 0)
		{
			if (yearHeading != null)
				yearHeading.setVisibility(View.VISIBLE);
			if (yearLine != null)
				yearLine.setVisibility(View.VISIBLE);
			if (yearText != null)
			{
				yearText.setText(trackInfoYear);
				yearText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (yearHeading != null)
				yearHeading.setVisibility(View.GONE);
			if (yearLine != null)
				yearLine.setVisibility(View.GONE);
			if (yearText != null)
				yearText.setVisibility(View.GONE);
		}

		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
		{
			if (shoutcastHeading != null)
				shoutcastHeading.setVisibility(View.VISIBLE);
			if (shoutcastLine != null)
				shoutcastLine.setVisibility(View.VISIBLE);
			if (shoutcastText != null)
			{
				shoutcastText.setText(trackInfoShoutcast);
				shoutcastText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (shoutcastHeading != null)
				shoutcastHeading.setVisibility(View.GONE);
			if (shoutcastLine != null)
				shoutcastLine.setVisibility(View.GONE);
			if (shoutcastText != null)
				shoutcastText.setVisibility(View.GONE);
		}

		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
		{
			if (descriptionHeading != null)
				descriptionHeading.setVisibility(View.VISIBLE);
			if (descriptionLine != null)
				descriptionLine.setVisibility(View.VISIBLE);
			if (descriptionText != null)
			{
				descriptionText.setText(trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);

				// Scrolling is posted to the scroll view's queue so it runs after the new
				// description text has been set on the view.
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
			}
		}
		else
		{
			if (descriptionHeading != null)
				descriptionHeading.setVisibility(View.GONE);
			if (descriptionLine != null)
				descriptionLine.setVisibility(View.GONE);
			if (descriptionText != null)
				descriptionText.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2's views are refilled only while showingTrackInfo is true, as after a rotation.
		if (id == 2)
		{
			if (showingTrackInfo)
				updateTrackInfoViews();
		}
		else if (id == 3)
		{
			// pendingItem is the track whose info dialog 3 is waiting for. resetTrackInfo clears it
			// when a result arrives, on cancelling, and on the IOException path.
			final AudioItem theItem = pendingItem;
			if (theItem != null)
			{
				if (theItem.source.isLive())
				{
					// A live stream uri that failed last time (lastBadPageUrl) is not fetched again.
					// Empty info is shown at once.
					if (isNewPageUrl(theItem.uri))
					{
						pendingItem = theItem;

						MetadataTask task = new MetadataTask(new MetadataTask.Listener()
						{
							@Override
							public void onMetadata(TrackInfo2 info)
							{
								showTrackInfo(theItem, info);
							}

							@Override
							public void onError(String url, int errorCode)
							{
								// An unreachable server or an answer that is no status page marks
								// this uri as bad, so the next request skips the fetch. Every
								// other code is dropped.
								switch (errorCode)
								{
									case MetadataTask.NOT_A_STATUS_PAGE:
									case MetadataTask.UNREACHABLE:
										lastBadPageUrl = url;
										return;
									default:
										return;
								}
							}
						});

						loadTask = task;
						task.execute(theItem.uri);
					}
					else
					{
						showTrackInfo(theItem, TrackInfo2.empty());
					}
				}
				else
				{
					// Non-live items read tag info: assets through AssetMetadataTask, other uris
					// through FileInfoTask; both report to the same callback.
					pendingItem = theItem;

					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							// The result closes dialog 3, ends the lookup and fills the fields.
							// Title and description come from the item; a null result gives empty
							// artist, album and year.
							removeDialog(3);
							resetTrackInfo();
							trackInfoTitle = theItem.title;
							if (trackInfo != null)
							{
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							}
							else
							{
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = theItem.description;
							updateTrackInfoViews();
							showingTrackInfo = true;
							resetTrackInfoScroll();
							showDialog(2);
						}
					};

					if (theItem.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						loadTask = assetTask;

						try
						{
							String assetPath = theItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							// The playlist folder is prefixed to asset paths; for example folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder))
								assetPath = folder + "/" + assetPath;

							assetTask.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e)
						{
							e.printStackTrace();

							resetTrackInfo();

							// The dialog is removed and the failure told from a posted runnable,
							// after the current dialog preparation has returned.
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										Toast.makeText(Audio485584.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
						}
					}
					else
					{
						FileInfoTask fileTask = new FileInfoTask(listener);
						loadTask = fileTask;
						fileTask.execute(theItem.uri);
					}
				}
			}
			else
			{
				// Without a pending item there is nothing to look up, so dialog 3 is removed from
				// a posted runnable.
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
			}
		}
	}

	/**
	 * Ends the track-info lookup: the task and the item it was for are dropped.
	 */
	void resetTrackInfo()
	{
		loadTask = null;
		pendingItem = null;
	}

	/**
	 * Dialog 2 opens scrolled to the top. onPrepareDialog applies the offset.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Ends the lookup at once, then builds and shows dialog 2 from a runnable posted to the
	 * handler created with the activity. Empty or null metadata, compared against
	 * TrackInfo2.empty() by identity, shows only the item title; otherwise the song title goes
	 * under the item title after a blank line, and status, listener counts and bitrate fill the
	 * Shoutcast section.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
	{
		resetTrackInfo();

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					if (metadata != null && metadata != TrackInfo2.empty())
					{
						String trackStatus;
						String newLine = System.getProperty("line.separator");

						// For example item title "Radio" and song title "Tune" give "Radio", a
						// blank line, then "Tune".
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A nonzero online is shown as online, and 0 as offline.
						if (metadata.online != 0)
							trackStatus = getString(R.string.metadata_status_online);
						else
							trackStatus = getString(R.string.metadata_status_offline);

						trackInfoShoutcast = trackStatus + newLine
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					updateTrackInfoViews();

					resetTrackInfoScroll();
					showingTrackInfo = true;

					showDialog(2);
					isNewPageUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Negative positions are ignored, which covers RecyclerView.NO_POSITION (-1).
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Moves the local current index, then, when the adapter has an item at that position and the
	 * service exists, hands the playlist to the service and sends PLAY for that index. Without a
	 * service only the local index moves.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", position);

			startService(intent);
			// trackTitleView is set to null so the next setTrackTitle looks the view up again.
			trackTitleView = null;

			// An unbound service is bound with the same play intent; otherwise the controls are
			// refreshed at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needRefresh is set, and a deferred refresh animation
		// starts now that the item exists.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu modeMenu = shuffleModeItem.getSubMenu();
			if (modeMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem modeItem = modeMenu.findItem(shuffleModeId);

				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu modeMenu = repeatModeItem.getSubMenu();
			if (modeMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem modeItem = modeMenu.findItem(repeatModeId);

				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Share text comes from the service's current track when it has one (plus the uri for
			// streams), else from the local current item, and falls back to the color name when
			// empty.
			case R.id.share:
			{
				String message = "";

				if (audioService != null && audioService.hasTrack())
				{
					String audioTrackTitle = audioService.getTrackTitle();
					if (audioTrackTitle != null && audioTrackTitle.length() > 0
							&& !audioTrackTitle.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, audioTrackTitle);
					}

					AudioItem playbackItem = audioService.getCurrentItem();

					if (playbackItem != null && playbackItem.isStream())
					{
						if (message.length() > 0)
							message += " ";

						message += playbackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (message.length() == 0)
					message = getString(R.string.listening_to, ColorNames.getName(this, colorIndex));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				handled = true;
			}
			break;

			case R.id.refresh:
				// The scroll position is saved before the list is expanded again.
				savePlaylistPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1)
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}
		else
			return true;

		return false;
	}

	/**
	 * The stored preference wins, with OFF as its default. The playlist, service and OFF fallbacks
	 * apply only when no preferences object is returned. A stored name that is no RepeatMode
	 * constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private SharedPreferences getPrefs()
	{
		// A named private preferences file holds the shuffle and repeat modes; scroll and track
		// position go to the activity's own getPreferences file instead.
		return getSharedPreferences("com.peldador.kicauburungkutilangribut.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistPosition();
		retainingConfig = false;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, and the playlist's playback state and
	 * current track. refreshPlaylistView scrolls back to listIndex.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * False for a null uri or the uri stored as the last one with no metadata; for example "a"
	 * after lastBadPageUrl became "a" returns false.
	 */
	private boolean isNewPageUrl(String url)
	{
		return url != null && !url.equals(lastBadPageUrl);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Refreshes the seek bar, times, title and buttons from the service. Only while it plays this
	 * playlist is the bar enabled, its maximum set to the duration and the once-a-second progress
	 * updates started. Otherwise every control is reset and the title shows no-track.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when there is no title view yet, no status text,
					// or the no-track text.
					if (trackTitleView == null || statusText == null ||
								statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTrackTitle());

					int position = audioService.getPosition();
					String timeText = null;

					if (position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTimeText(timeText);

					int duration = audioService.getDuration();
					timeText = null;

					if (duration != -1)
						timeText = TimeFormatter.format(duration);
					else
						timeText = "0:00";

					setTotalTimeText(timeText);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// User drags always update the time text, but the seek reaches the service only
				// while it plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each setter looks its view up lazily and does nothing when the layout lacks it.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);

	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setTrackTitle(String title)
	{
		// statusText is set even when the view is missing, so saved state and later comparisons
		// still see the latest title.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists reload. The manager's stored status chooses between expanding
		// again and loading the saved list when it is at most 86,400,000 ms old.
		if (playlistExpandable)
		{
			AdManager.refresh();

			final int maxAgeMilliseconds = 24 * 60 * 60 * 1000;

			PlaylistStatus status = Audio485584_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}

	/**
	 * The manager's current playlist is set to an empty one with this playlist's id and modes,
	 * then EXPAND runs over the resource arrays and saves to the JSON file afterwards; the refresh
	 * spinner runs until PLAYLIST_EXPANDED or an expand error.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.peldador.kicauburungkutilangribut.Audio485584.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio485584_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio485584/playlist_917309_782713_485584";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio485584_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio485584_track_files);
		intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio485584_track_titles);
		intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio485584_track_descriptions);
		intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio485584_track_types);

		intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME", "Audio485584_playlist.json");
		intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON list if not older than the given age; it replies
	 * with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.peldador.kicauburungkutilangribut.Audio485584.PlaylistManager.action.LOAD",
				null, this, Audio485584_PlaylistManager.class);

		intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME", "Audio485584_playlist.json");
		intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadPageUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// the last stored offset is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// hands a freshly loaded playlist to the audio service, keeping the current track if it is still there
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service's playlist equals the local one, no index is carried. If it is not the
		// same list as newPlaylist the method returns and the service keeps its playlist.
		// Otherwise the service's current index is kept, unless it is -1 or no longer matches the
		// service's current item, in which case that item is searched for by item and then by uri.
		// For example an item at index 3 that moved to 5 in the new list gives index 5.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.getLock();

				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.sameAs(newPlaylist))
						return;

					int trackIndex = servicePlaylist.getCurrentIndex();

					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);

							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}

				// The service's playback state is copied so the new list shows the current track
				// as playing, paused or stopped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Receives the playlist manager's broadcasts. For loaded and expanded lists it adopts the
	 * manager's playlist, applies the stored modes and passes it to the service, with
	 * isPlaylistSame worked out against the old playlist before it is replaced.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.peldador.kicauburungkutilangribut.Audio485584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
				boolean isPlaylistSame = audioService != null && (servicePlaylist == null || servicePlaylist.sameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio485584_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only a loaded list is saved here; an expanded one is saved by the manager
					// itself after SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (isPlaylistSame)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					// The paused-time blink restarts if the service is paused on the newly loaded
					// playlist.
					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinker != null)
									blinker.start();
							}
						}
					}
				}
			}
			else if ("com.peldador.kicauburungkutilangribut.Audio485584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.peldador.kicauburungkutilangribut.Audio485584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
				boolean isPlaylistSame = audioService != null && (servicePlaylist == null || servicePlaylist.sameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio485584_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlaylistSame)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if (!"com.peldador.kicauburungkutilangribut.Audio485584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.peldador.kicauburungkutilangribut.Audio485584.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A status that is no PlaylistStatus constant makes valueOf throw; only an expand
				// error stops the refresh spinner.
				String strStatus = intent.getStringExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.STATUS");

				if (strStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);

					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The manager's current playlist is set to this one first, because the SAVE intent carries
	 * only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.peldador.kicauburungkutilangribut.Audio485584.PlaylistManager.action.SAVE",
				null, this, Audio485584_PlaylistManager.class);

		intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME", "Audio485584_playlist.json");

		Audio485584_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates or updates the adapter, starts a cache sync and scrolls to the saved listIndex. A
	 * pending autoplay then starts only when the service is stopped, or paused on another
	 * playlist; autoPlayTrack is cleared even when nothing was played.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio485584));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		startCacheSync();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.sameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;

			}
			else
			{
				// Without a pending start request, the method returns here and
				// startPlaybackPending is left as it is.
				if (!startPlaybackPending)
					return;

				boolean isPlayingThisPlaylist = playlist.sameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
				{
					playTrack(0);
				}
			}

			startPlaybackPending = false;
		}
	}

	/**
	 * Starts a CacheSyncTask for the current playlist once the playlist and the cache service are
	 * both there. A sync still running for an earlier list is cancelled.
	 */
	private void startCacheSync()
	{
		if (playlist != null && cacheService != null)
		{
			if (cacheTask != null)
				cacheTask.cancel(true);

			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	@Override
	protected void onDestroy()
	{
		// A lookup still running is cancelled so its callback does not show dialogs on a destroyed
		// activity.
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.peldador.kicauburungkutilangribut.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the file on disk and with what the player
	 * is doing, off the main thread. It returns whether any row needs redrawing. The activity
	 * field must be set before execute, as startCacheSync does.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio485584 activity;

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean updateUi = false;

			// With caching disabled no file counts as present, so downloaded flags are cleared.
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isPlaylistSame = activity.playlist.sameAs(activity.audioService.getPlaylist());

					AudioItem currentPlaybackItem;
					// When the service plays another playlist an empty item is matched instead, so
					// no row here counts as the current track.
					if (isPlaylistSame)
						currentPlaybackItem = activity.audioService.getCurrentItem();
					else
						currentPlaybackItem = AudioItem.empty();

					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount; i++)
					{
						// Cancellation is checked before each item, so cancel(true) from
						// startCacheSync or onStop stops the loop between items.
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							boolean matchingTrack = item.isSameTrack(currentPlaybackItem);

							if (activity.cacheService.isLoaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// A record marked downloaded whose file is gone loses the flag. A
								// record in state DOWNLOADED without the flag gains it if the file
								// exists, else drops back to NONE.
								if (cacheItem.downloaded)
								{
									boolean fileExists = cacheEnabled && activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

									if (!fileExists)
									{
										activity.cacheService.setDownloaded(uri, false);
										updateUi = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = cacheEnabled && activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

									if (fileExists)
										activity.cacheService.setDownloaded(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

									updateUi = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued items are downloaded only when auto download is on and
								// the item is cacheable and not live.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLive())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistSame || !matchingTrack))
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updateUi = true;
								}
							}

							// The service's current track is marked STREAMING or PLAYING while
							// playing, and PAUSED while paused.
							if (isPlaylistSame && matchingTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updateUi = true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updateUi = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updateUi = true;
								}
							}
						}
					}
				}
				else
				{
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
							break;


						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.isLoaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.downloaded)
								{
									boolean fileExists = cacheEnabled && activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

									if (fileExists)
										continue;

									activity.cacheService.setDownloaded(uri, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = cacheEnabled && activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();

									if (fileExists)
										activity.cacheService.setDownloaded(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								else
									continue;

								updateUi = true;
							}
						}
					}
				}

			}

			return new Boolean(updateUi);
		}

		/**
		 * Runs on the main thread and redraws rows only when the sync changed something and was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean updateUi)
		{
			if (!isCancelled() && updateUi && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
