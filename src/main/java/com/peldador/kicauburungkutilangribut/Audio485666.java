/*
 * Shows one audio playlist with play controls, a seek bar, shuffle and repeat indicators and a
 * track list, and drives a player service, a cache service and a playlist manager service through
 * intents, bindings and local broadcasts. onCreate either builds the list from resource arrays or
 * asks the manager to load its saved JSON copy, and PlaylistManagerReceiver adopts whatever the
 * manager publishes in its static slot. onStart binds the player and cache services and registers
 * three receivers, onStop releases them, and onServiceConnected matches this list against the
 * player's before any playback UI is filled. Broadcasts from the player then keep the title,
 * buttons, seek bar and rows current, while CacheSyncTask reconciles cache records with files on
 * disk. Per-track context menus set ringtone, notification or alarm sounds after write settings
 * and storage permission steps, share text, manage downloads, or open a track info dialog fed by
 * background lookups.
 */
package com.peldador.kicauburungkutilangribut;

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

/**
 * The activity is its own click, item click and track context menu listener, so refreshAdapter
 * passes this to the adapter for all three roles.
 */
public class Audio485666 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the track
     * info dialog and the progress dialog shown while its data is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These codes name the pending sound action as well as the permission request:
     * requestStoragePermission, onRequestPermissionsResult and onActivityResult map 1, 2 and 3 to
     * the ringtone, notification and alarm types of RingtoneManager.
     */
    private static final int REQUEST_READ_STORAGE_FOR_SET_RINGTONE = 1;
    private static final int REQUEST_READ_STORAGE_FOR_SET_NOTIFICATION = 2;
    private static final int REQUEST_READ_STORAGE_FOR_SET_ALARM = 3;
    /**
     * Request code for the system write settings screen; onActivityResult matches it before
     * continuing with the storage permission step.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Group ids of track context menu entries. onContextItemSelected switches on the group and
     * reads the track index from the item id. onCreateTrackContextMenu adds groups 1 to 4 and 6;
     * the handlers for 11 to 19 act on any menu item that carries those groups.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_QUEUE_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_QUEUE = 12;
    private static final int CONTEXT_GROUP_CANCEL_QUEUE = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_QUEUED = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_GROUP_DELETE_CACHED = 19;
    private static boolean statusFlag = true;
    /**
     * Static, so all instances of this screen share one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Index handed to ColorNames for the fallback share text; -1 until onCreate fills in
     * ColorNames' default.
     */
    int colorIndex = -1;
    /**
     * Together these carry a sound request across the write settings screen, the rationale dialog
     * and the permission prompt. -1 in either means nothing is pending, and a declined or finished
     * request puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * The list this screen shows. It can be replaced by the player's own instance in
     * onServiceConnected, or by the manager's loaded or expanded copy in PlaylistManagerReceiver,
     * so code holding an older reference may point at a list no longer shown.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast, created lazily by showToast and reused for each message.
     */
    private Toast toast = null;
    /**
     * Tints for the controls: primary for buttons, title and times, secondary for the shuffle and
     * repeat indicators when their mode is off. applyThemeColors sets both.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background of the control bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The player, read from the binder on connection. It is null before the first connection and
     * after onDestroy; onServiceDisconnected does not clear it.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connection; serviceStarting turns true as soon as bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private LocalBroadcastManager localBroadcast;
    /**
     * Connection to the player. Its connect callback is the point where this screen's list and the
     * player's are reconciled and any requested autoplay happens.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the player;
            // audioService is still null checked below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is drawn from the player's current state before the lists are matched; the
            // later steps may redraw it again through playTrack.
            refreshPlaybackUi();
            // A player paused on this same list makes the elapsed time blink, as the Paused
            // broadcast does when the pause happens while the screen is visible.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Three cases: the player holds a non-empty list that is the same list as this one,
            // and this screen adopts the player's instance and hands it to the adapter; the player
            // holds a null or empty list, and it receives this one; the player holds a different
            // non-empty list, and it is left alone.
            if (playlist != null && audioService != null) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.sameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // The AutoPlayTrack extra plays that index once and is then cleared; otherwise
                // refreshPending plays the first track. Clearing both here keeps a later
                // reconnect, such as after onStop and onStart, from playing again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the stored modes once the player is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Capability switches for the track context menu and its actions; they start true and
     * onCreateTrackContextMenu and onContextItemSelected consult them. showShareItem decides
     * whether the toolbar keeps its share action.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareItem = true;
    /**
     * Phase of the blink: the next tick shows the elapsed time when true and hides it when false,
     * then flips the flag.
     */
    private boolean timeVisible = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the return of bindService in onStart and again on connection; onStop unbinds the
     * cache service only when it is true, and onStart binds only when it is false.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // On connection the cache service is pointed at the shared file audio_cache.dat and is
            // given this screen's own file name through mergeAndDelete before the first sync runs.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio485666_cache.dat");
            // The sync needs both the cache service and the playlist; whichever of the two arrives
            // last starts it, here or in refreshAdapter.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // The cache listener is dropped together with the connection.
            cacheEventListener = null;
        }
    };
    private AudioCacheService cacheService;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, where the dialog and view updates in the lookup callbacks take place.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the elapsed time while playback is paused. BlinkController sets the rate; each run
     * only flips the view, and stopTimeBlink puts it back to visible.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotationIndex = -1;
    /**
     * Track index to play once the player and list are ready; -1 means none. Set from the launch
     * intent and cleared after use in onServiceConnected or refreshAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Copies the player's position into the seek bar and elapsed time label, then reschedules
     * itself one second later on the seek bar's queue while the player is playing. It stops by
     * itself once playback stops or the seek bar is gone, and refreshPlaybackUi, also run on the
     * Playing broadcast, starts it again.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };
    /**
     * Last text passed to setTrackTitle. It survives restarts through instance state, and several
     * checks compare it with the no_track placeholder to tell a real title from the empty state.
     */
    private String statusText;

    /**
     * Builds "audio_event" from the activity type name.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Parent screens come from the resource array activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, with the "material" key, whether a parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen. The playlist arrives by one of three paths: if the manager is already
     * loading, the screen waits for its broadcast; if the track arrays need expanding, the manager
     * is asked to load the saved JSON; otherwise a fixed list is built from the resource arrays at
     * once. Ads, volume stream, rotation and colors are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio485666_activity_title);

        // The control bar is inflated from a stub. With NO_ID the inflated root keeps the id its
        // own layout gives it rather than taking one from the stub.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            final View view = controlsStub.inflate();

            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause stay in fields because updatePlayPauseButtons swaps their visibility; the
        // other buttons only need their click listener.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView and layoutManager are set here, before any path that can call playTrack or
        // refreshPlaybackUi, both of which read recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorIndex == -1) {
            colorIndex = ColorNames.getDefaultIndex(this);
        }

        // True when the track info dialog was showing or being prepared
        boolean trackInfoActive;
        // A restored instance brings back the track info dialog state, the title text and the
        // refresh flags. A saved pendingItem means a lookup was running, which counts as an active
        // dialog for the load age chosen below.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadPageUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the player has connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start as soon as the player and list are ready; -1
            // when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // isLoading asks the manager whether a load is under way; in that case nothing is built
        // here and the list is left to the manager's broadcast.
        if (!Audio485666_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio485666_track_types,
                                                       R.array.Audio485666_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load accepts a saved copy up to one day old, or passes 0 as the age limit
                // while a track info dialog is being restored. needRefreshAction keeps the refresh
                // item in the options menu.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list gets the same id as the expanded one, the stored shuffle and repeat
                // modes, automatic load mode and this class as owner, then goes straight to the
                // adapter.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio485666/playlist_917309_782713_485666";
                final Playlist.PlaylistBuilder builderWithTracks = builder.withResources(this,
                        R.array.Audio485666_track_files,
                        R.array.Audio485666_track_titles,
                        R.array.Audio485666_track_descriptions,
                        R.array.Audio485666_track_types);
                builderWithTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                builderWithTracks.shuffleMode = getShuffleMode();
                builderWithTracks.repeatMode = getRepeatMode();
                builderWithTracks.ownerClassName = getClass().getName();
                playlist = builderWithTracks.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start during a load, expandability is worked out here, since no saved
            // flags exist; a restored instance keeps its saved flags. A running expand shows the
            // refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio485666_track_types,
                                                           R.array.Audio485666_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio485666_PlaylistManager.isExpanding(this)) {
                updateRefreshVisibility();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded only if a default display is returned.
            lastRotationIndex = display.getRotation();
        }

        // -1 tells applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track info lookup and drops references to the lookup's track and the
        // player before the base class tears the activity down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again once the base class reports a delayed ad load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * An argument of -1 takes the primary color from the toolbar theme, leaving the field
     * unchanged when the theme attribute cannot be resolved; any other value is used as given. The
     * secondary color starts equal to primary and is then derived from it by the theme. Buttons,
     * title and times get primary; the shuffle and repeat indicators get secondary.
     */
    private void applyThemeColors(final int primaryColor) {
        if (primaryColor == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        secondaryColor = this.primaryColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                                                        this.primaryColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int rgb, final int bodyTextColor) {
        // A swatch of -1 leaves the control bar background as it is. The body text color becomes
        // the primary tint, and -1 there falls back to the theme as in onCreate.
        if (rgb != -1) {
            toolbarColor = rgb;
            final LinearLayout musicControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    /**
     * Starts the manager with a LOAD action for Audio485666_playlist.json and maxAge in
     * milliseconds as the age limit. The outcome is handled in PlaylistManagerReceiver: a loaded
     * list is adopted, and a not-loaded result leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent loadIntent = new Intent(
                "com.peldador.kicauburungkutilangribut.Audio485666.PlaylistManager.action.LOAD",
                null, this, Audio485666_PlaylistManager.class);
        loadIntent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME",
                            "Audio485666_playlist.json");
        loadIntent.putExtra(
                "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Rebuilds the list from the resource arrays through the manager. A playlist carrying only
     * this list's id, owner and modes is put in the manager's static slot before the service is
     * started, and the EXPAND intent names the four resource arrays, the JSON file and a request
     * to save after expanding. The refresh progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.peldador.kicauburungkutilangribut.Audio485666.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio485666_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio485666/playlist_917309_782713_485666";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio485666_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio485666_track_files);
        expandIntent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio485666_track_titles);
        expandIntent.putExtra(
                "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio485666_track_descriptions);
        expandIntent.putExtra(
                "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio485666_track_types);
        expandIntent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME",
                              "Audio485666_playlist.json");
        expandIntent.putExtra(
                "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        updateRefreshVisibility();
    }

    /**
     * Puts this screen's list in the manager's static slot and asks the manager to write it to
     * Audio485666_playlist.json; the slot is filled before startService is called.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.peldador.kicauburungkutilangribut.Audio485666.PlaylistManager.action.SAVE",
                null, this, Audio485666_PlaylistManager.class);
        saveIntent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME",
                            "Audio485666_playlist.json");
        Audio485666_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows progress on the refresh item by expanding its action view. When the menu has not been
     * built, progressPending records the request instead, and onCreateOptionsMenu applies it; the
     * flag also survives restarts in instance state.
     */
    private void updateRefreshVisibility() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Collapses the refresh action view and clears the pending request, so a menu built later does
     * not show progress.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Creates the adapter on the first call, otherwise hands it the current list, then starts a
     * cache sync and scrolls to the row saved by savePlaybackState. With the player bound, a
     * pending AutoPlayTrack index or refreshPending starts playback only if the player is stopped,
     * or paused on another list; a player busy with this list is not interrupted. Each request is
     * cleared after it is looked at, played or not.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio485666));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row stored by savePlaybackState, and 0 if
            // nothing was stored.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused while holding a
                // different list. For example, a player paused on this same list keeps its place
                // instead of jumping to the requested track.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                final boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Brings the cache entries of this list in line with the disk and the player, once both the
     * playlist and the cache service are there. A sync still running is dropped for the new one.
     */
    private void startCacheSync() {
        if (playlist != null && cacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, player and cache service through this reference, so it
            // is set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Hands newPlaylist to the player without losing the player's place in it. A player holding a
     * list that is neither equal to the current one nor the same list as newPlaylist keeps it, and
     * nothing changes. When the player's list differs from the current one but is the same list as
     * newPlaylist, the player's index is carried over: its stored index if that still points at
     * the playing item, otherwise the playing item's position in newPlaylist, looked up by item
     * and then by uri. The player's playback state is then copied in and newPlaylist handed over.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getLock();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                                          audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the player's stored index 2 no longer points at its playing
                            // item, which sits at 5 in newPlaylist, so the index becomes 5.
                            // newPlaylist's current index is set only when isValidIndex accepts
                            // the result, so a failed lookup or a missing item leaves it as it
                            // was.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Makes index current in this list and, when the adapter has an item there and the player is
     * known, hands the list to the player and starts a PLAY intent with the index. Without a live
     * binding it binds as well, and onServiceConnected refreshes the UI; otherwise the UI is
     * refreshed at once. Clearing trackTitleView makes the next setTrackTitle look the view up
     * again and lets refreshPlaybackUi replace the title with the player's.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                             audioService.getClass());
            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Builds the toolbar menu. The share item shows as an always-visible icon when showShareItem
     * is set and is removed otherwise. The refresh item stays only when needRefreshAction is set,
     * and a progress request made before the menu existed is applied now; when it is removed
     * refreshItem becomes null, which the refresh helpers check.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshVisibility();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item matching each stored mode before the menu opens. Any repeat mode other
     * than ONE_TRACK or ALL_TRACKS checks the off item, and any shuffle mode other than SEQUENTIAL
     * checks the on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem shuffleItem = shuffleSubmenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                int itemId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatItem = repeatSubmenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions. Go to current track scrolls to the list's current index or says
     * there is none. Refresh saves the scroll and playback state and then rebuilds the list from
     * resources through the manager. Repeat items need a playlist and otherwise fall to the base
     * class; the shuffle items change the mode and still return false, which also lets the base
     * class see them. Stop sends the player's stop action when the player is known.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.share: {
                // The share text prefers the player: its title unless empty or the no_track
                // placeholder, followed after a space by the stream uri when the current item is a
                // stream. With no loaded track it describes the list's current item. When neither
                // yields text, the listening_to string is filled with the name for colorIndex
                // instead.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ColorNames.getName(this, colorIndex))
                        : text;

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the listening_to text for one item. Album, artist and year that are present go in
     * parentheses after the title, comma separated: title T with artist B and year Y gives "T (B,
     * Y)", and with album A as well "T (A, B, Y)". A stream adds a space and its uri. Without a
     * title the uri is used alone, and an item with neither, or a null item, fills in an empty
     * string.
     */
    private String buildNowPlayingText(final AudioItem current) {
        String nowPlaying = "";
        if (current != null) {
            String title = current.title;
            if (title != null && title.length() > 0) {
                final String album = current.album;
                final String artist = current.artist;
                final String year = current.year;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = current.isStream()
                        ? (title.length() > 0 ? title + " " : title) + current.uri
                        : title;
            } else {
                final String uri = current.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = current.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets the shuffle mode on this list and on the player's list, shuffling each when the mode is
     * turned on; a player list that matches this list is not shuffled a second time. The mode is
     * then drawn, committed to getPrefs under PLAYLIST_MODE, and announced by a toast when
     * notification is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String notification) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.matches(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit returns after the write has finished, unlike apply.
                edit.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Gives the mode to the player first, then to this list, redraws the indicator, commits it to
     * getPrefs under REPEAT_MODE and shows the notification text if there is any.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Stored preferences win, and a missing key reads as OFF. The list's or player's mode, then
     * OFF, is used only when getPrefs returns null. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order for shuffle: the PLAYLIST_MODE preference, defaulting to SEQUENTIAL, then the
     * list, the player, and finally SEQUENTIAL when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE",
                                                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon and tints it secondary; SHUFFLE keeps the current
     * icon and tints it primary. Other values get the plain icon in secondary.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon in secondary, ONE_TRACK the repeat-one icon in primary,
     * ALL_TRACKS the plain icon in primary, and other values the plain icon in secondary.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio485666_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Acquires what onStop releases: a binding to the player with a START intent unless one exists
     * or is pending, a binding to the cache service, and three local receivers, each registered
     * only if not already held. refreshPlaybackUi then runs with whatever player reference is
     * held, and runs again from onServiceConnected once the binding is up.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent startIntent = new Intent(
                    "com.peldador.kicauburungkutilangribut.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player. Once connected it picks the shared cache
        // file, and it saves the file when the last client unbinds.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(
                    "com.peldador.kicauburungkutilangribut.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The player's state, position, now playing text, track change and error broadcasts go to
        // AudioServiceReceiver through the local broadcast manager, which delivers only broadcasts
        // sent within this process.
        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.peldador.kicauburungkutilangribut.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.peldador.kicauburungkutilangribut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.peldador.kicauburungkutilangribut.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.peldador.kicauburungkutilangribut.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.peldador.kicauburungkutilangribut.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.peldador.kicauburungkutilangribut.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // The manager's loaded, not loaded, saved, expanded and error broadcasts go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.peldador.kicauburungkutilangribut.Audio485666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.peldador.kicauburungkutilangribut.Audio485666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.peldador.kicauburungkutilangribut.Audio485666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.peldador.kicauburungkutilangribut.Audio485666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.peldador.kicauburungkutilangribut.Audio485666.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // On return to a stopped screen, an expandable list follows the manager's status: EXPANDED
        // triggers a new expand and SAVED a reload of a copy up to a day old; other statuses keep
        // the list as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio485666_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        // Saves the list position and the playback state each time the screen leaves the
        // foreground.
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onStop() {
        // Releases what onStart acquired: stops the blink, saves an expandable list unless the
        // manager is already saving, cancels the cache sync, unbinds both services and unregisters
        // the receivers. The cached title view and seek bar are dropped so they are looked up
        // again, and the refresh progress collapses.
        super.onStop();

        // The blink starts again in onServiceConnected, once onStart binds the player.
        stopTimeBlink();

        if (playlistExpandable && !Audio485666_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            // serviceStarting alone is reason to unbind, since bindService has registered the
            // connection even before onServiceConnected runs.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * Redraws the playback controls from the player. With the player on this list it sets the seek
     * bar range and position, the title, the times and the play or pause button, starts the
     * one-second ticker while playing and installs the seek listener. Otherwise it disables and
     * zeroes the seek bar, shows the no_track title and the play button, stops the blink and
     * redraws the rows. Nothing happens when the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The player's title replaces the shown one only when no title view is cached,
                    // no title is stored, or the placeholder is showing; otherwise a title set by
                    // a broadcast stays.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String timeString;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int total = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTime((total != -1) ? TimeFormatter.format(total) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only user drags seek, and only while the player is on this list; the
                        // elapsed label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Writes to the activity's own preferences, separate from the getPrefs file: the first fully
     * visible row, or 0 when none is fully visible, and, with a list, its playback state name and
     * current index. refreshAdapter reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Saves the keys onCreate reads back. The dialog's scroll offset is read from the live view
     * only when the info dialog is showing; otherwise TrackInfoScrollY is not written and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadPageUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Continues a sound action after the storage prompt: for codes 1 to 3 a granted first result
     * sets that sound for pendingItemIndex, while a denied or empty result does nothing more.
     * Other codes go to the base class. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_STORAGE_FOR_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_READ_STORAGE_FOR_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_READ_STORAGE_FOR_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void startTimeBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * The blink is stopped only once the time view has been looked up; the view is then made
     * visible, since the last tick may have hidden it.
     */
    private void stopTimeBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when no title view is found, so later checks and instance
        // state still see the intended title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while the player plays this list, play
     * otherwise, including when the player plays a different list.
     */
    private void updatePlayPauseButtons(final boolean audioServicePlaying) {
        boolean playing = audioServicePlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the player holds the same list as this screen, whether it is playing, paused or
     * stopped. Most player-driven updates here are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Play hands this list to the player and plays its current index, or 0 without a list. Pause
     * and stop only send the action. Prev and next go through the player when it holds this list;
     * otherwise they just move this list's current index and redraw the rows, without starting
     * playback. The shuffle indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each change with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            final Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                                        audioService.getClass());
                    intent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this,
                                        audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                                        audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // Row taps play the tapped track; a negative index is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Named preferences file for the shuffle and repeat modes. Unlike getPreferences, its name
     * does not depend on this class, so screens using the same name share the modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.peldador.kicauburungkutilangribut.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Builds the long-press menu for one track. Each entry carries the track index as its item id,
     * which onContextItemSelected reads back. A track with an item gets its title as header and a
     * track info entry; the ringtone entry also needs a phone radio, as setRingtone does.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && isPhoneAvailable()) {
                menu.add(CONTEXT_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, index, Menu.NONE,
                         R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(CONTEXT_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(CONTEXT_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track index and the group the action; id -1 goes to the base class.
     * Track info stores the item as pendingItem and shows the progress dialog, whose preparation
     * starts the lookup. The three sound actions first need write settings access, fetched through
     * the system settings screen if missing, and then storage permission.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int group = menuItem.getGroupId();
        if (group == CONTEXT_GROUP_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem item = playlist.getItem(index);
                if (item != null) {
                    item.source.isLive();
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Inside this labeled switch, break selection leaves it and reaches the final return true,
        // while a plain break in the inner switch reaches the analytics calls, which also return
        // true; unknown inner groups go to the base class.
        selection:
        switch (group) {
            case CONTEXT_GROUP_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_READ_STORAGE_FOR_SET_RINGTONE, index);
                        return true;
                    }
                    requestWriteSettingsAccess(REQUEST_READ_STORAGE_FOR_SET_RINGTONE, index);
                    return true;
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_READ_STORAGE_FOR_SET_NOTIFICATION, index);
                        return true;
                    }
                    requestWriteSettingsAccess(REQUEST_READ_STORAGE_FOR_SET_NOTIFICATION, index);
                    return true;
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_READ_STORAGE_FOR_SET_ALARM, index);
                        return true;
                    }
                    requestWriteSettingsAccess(REQUEST_READ_STORAGE_FOR_SET_ALARM, index);
                    return true;
                }
                break;
            case CONTEXT_GROUP_SHARE:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            final String text = buildNowPlayingText(item);
                            final String shareText = text.length() == 0
                                    ? getString(R.string.listening_to,
                                                ColorNames.getName(this, colorIndex))
                                    : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            default:
                switch (group) {
                    case CONTEXT_GROUP_QUEUE_AND_PLAY:
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(index);
                            // Queue and play applies to cacheable tracks that are not live; other
                            // tracks fall through to return true.
                            if (item != null && item.isCacheable() && !item.source.isLive()) {
                                // A fresh request code per call keeps this PendingIntent distinct;
                                // with flag 0 an existing PendingIntent with the same code and an
                                // equal intent would keep its old extras.
                                final int requestCode = IdGenerator.next();
                                final Playlist currentPlaylist = playlist;
                                final String playTitle = item.title;
                                // The player loads this list from its saved file, so it is saved first.
                                savePlaylist();
                                final Intent playIntent = new Intent(
                                        "com.peldador.kicauburungkutilangribut.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX",
                                                    index);
                                playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE",
                                                    0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra(
                                            "com.peldador.kicauburungkutilangribut.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra(
                                        "com.peldador.kicauburungkutilangribut.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio485666_PlaylistManager.getPackagePrefix());
                                if (playTitle != null && !playTitle.isEmpty()) {
                                    playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.TITLE",
                                                        playTitle);
                                }
                                // The player also gets a PendingIntent that starts the manager's
                                // load of the saved file, with its own fresh request code.
                                final Intent loadIntent = Audio485666_PlaylistManager
                                        .createLoadIntent(this, "Audio485666_playlist.json");
                                playIntent.putExtra(
                                        "com.peldador.kicauburungkutilangribut.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                final PendingIntent pendingIntent =
                                        PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // With the cache bound, the download starts through it with
                                    // the play PendingIntent passed along; otherwise the same
                                    // request goes to the cache service as a DOWNLOAD intent with
                                    // AUTOPLAY set. A null PendingIntent ends with an error toast.
                                    if (cacheService != null) {
                                        cacheService.startDownload(item.uri, false, true, pendingIntent);
                                        break;
                                    }
                                    final Intent downloadIntent = new Intent(
                                            "com.peldador.kicauburungkutilangribut.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI",
                                                            item.uri);
                                    downloadIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY",
                                                            true);
                                    downloadIntent.putExtra(
                                            "com.peldador.kicauburungkutilangribut.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break selection;
                    case CONTEXT_GROUP_QUEUE:
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(index);
                            // Queue only downloads the track; sent by intent it carries AUTOPLAY
                            // false.
                            if (item != null && item.isCacheable() && !item.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri);
                                    return true;
                                }
                                final Intent intent = new Intent(
                                        "com.peldador.kicauburungkutilangribut.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI",
                                                item.uri);
                                intent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY",
                                                false);
                                startService(intent);
                                return true;
                            }
                        }
                        break selection;
                    case CONTEXT_GROUP_CANCEL_QUEUE:
                        // Cancelling needs the bound cache service; without it the action just
                        // returns true.
                        if (playlist != null && cacheService != null) {
                            final AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        break selection;
                    case CONTEXT_GROUP_PLAY:
                    case CONTEXT_GROUP_PLAY_QUEUED:
                        playTrack(index);
                        break;
                    case CONTEXT_GROUP_PAUSE:
                        // Pause and stop act only on the track the player is currently on in this
                        // same list.
                        if (audioService != null && playlist != null
                                && playlist.sameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                                    audioService.getClass()));
                            return true;
                        }
                        break selection;
                    case CONTEXT_GROUP_STOP:
                        if (audioService != null && playlist != null
                                && playlist.sameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                                    audioService.getClass()));
                            return true;
                        }
                        break selection;
                    case CONTEXT_GROUP_RESET_POSITION:
                        // For the track the player is on, seeks to 0 and clears its cached
                        // progress; for other tracks only the cached progress is cleared, which
                        // needs the cache service. Rows are redrawn when anything changed.
                        if (audioService != null && playlist != null) {
                            boolean needRefresh = false;
                            if (playlist.sameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemUri(index), 0);
                                }
                                needRefresh = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                                needRefresh = true;
                            }
                            if (needRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break selection;
                    case CONTEXT_GROUP_DELETE_CACHED:
                        // Deletes the cached copy through the bound service or, without it, with a
                        // DELETE intent naming the uri.
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCached(item.uri);
                                    return true;
                                }
                                final Intent intent = new Intent(
                                        "com.peldador.kicauburungkutilangribut.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI",
                                                item.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break selection;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
        }

        return true;
    }

    /**
     * The info dialog inflates trackInfoView and keeps it in the field for updateTrackInfoViews
     * and onSaveInstanceState; OK or cancel clears showingTrackInfo. The progress dialog is
     * indeterminate, and cancelling it while a lookup runs stops the lookup and removes the
     * dialog, so a later showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs each time a managed dialog is about to show. The info dialog is refilled from the
        // fields; for the progress dialog this is where the lookup for pendingItem starts.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // There are three ways to look up track info. Live items use a Shoutcast query,
                // unless the uri equals lastBadPageUrl, in which case the dialog shows with no
                // metadata. Asset files are read through a file descriptor. Everything else is
                // fetched by uri.
                if (item.source.isLive()) {
                    if (isNewPageUrl(item.uri)) {
                        pendingItem = item;
                        final MetadataTask.Listener shoutcastListener =
                                new MetadataTask.Listener() {
                                    @Override
                                    public void onMetadata(final TrackInfo2 trackInfo2) {
                                        showTrackInfo(item, trackInfo2);
                                    }

                                    // A uri that answered with no status page (-3) or not at all
                                    // (-1) is remembered, and its next lookup is skipped.
                                    @Override
                                    public void onError(final String url, final int code) {
                                        if (code == MetadataTask.NOT_A_STATUS_PAGE
                                            || code == MetadataTask.UNREACHABLE) {
                                            lastBadPageUrl = url;
                                        }
                                    }
                                };
                        // The task is kept in pendingTask so onDestroy and the progress dialog's
                        // cancel can stop it.
                        final MetadataTask shoutcastTask = new MetadataTask(shoutcastListener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                // With tags, an empty title falls back to the item title and album, artist and
                // year come from the tags; with no result the item title shows and the other three
                // are blank. The status text is cleared, and the description is the item's.
                final TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // All fields are set before showDialog, which prepares the dialog at once.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        resetTrackInfo();
                        if (trackInfo != null) {
                            trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0
                                             ? trackInfo.title : item.title;
                            trackInfoAlbum = trackInfo.album;
                            trackInfoArtist = trackInfo.artist;
                            trackInfoYear = trackInfo.year;
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        updateTrackInfoViews();
                        showingTrackInfo = true;
                        resetTrackInfoScroll();
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Asset tracks are opened under the playlist folder when one is set: folder
                // "birds" and uri "a.mp3" give "birds/a.mp3"; without a folder the uri is the
                // asset path.
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    pendingTask = assetTask;
                    try {
                        final String fileName = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        final String path = folder != null && !"".equals(folder)
                                            ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        resetTrackInfo();
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    resetTrackInfoScroll();
                                    fillTrackInfo(item, TrackInfo2.empty());
                                    updateTrackInfoViews();
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other tracks are looked up by uri through FileInfoTask.
                final FileInfoTask remoteTask = new FileInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to look up, so the progress dialog is
            // removed on the next turn of the message loop and the failure is told.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio485666.this, R.string.unable_to_get_track_info,
                                       Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Copies the trackInfo* fields into the track info view. Nothing happens before the dialog
     * has made the view.
     */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                              ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Artist, album, year, status and description follow one pattern: a non-empty value shows
        // its heading, divider and text, and a null or empty value hides all three.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }
        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }
        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        }
        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText =
                (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after this pass; trackInfoScrollY holds the
                    // offset restored from instance state or reset to 0 for a new dialog.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadPageUrl.
     */
    private boolean isNewPageUrl(final String uri) {
        return uri != null && !uri.equals(lastBadPageUrl);
    }

    private void fillTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2) {
        final String shoutCastInfo;
        // TrackInfo2.empty() is compared by identity, so only real results fill in the listener
        // lines. With a song title the dialog title becomes the item title, a blank line and the
        // song, for example "Station", blank line, "Song". Without one it is just the item title.
        if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo2.getSongTitle().length() > 0
                             ? item.title + lineSeparator + lineSeparator + trackInfo2.getSongTitle()
                             : item.title;

            // For example, an online station with 12 current and 10 unique listeners gives the
            // online line, then the current listeners line filled with 12 and 10, then the peak,
            // maximum and bitrate lines, five lines in all.
            shoutCastInfo = getString(
                    trackInfo2.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                      trackInfo2.currentListeners,
                                      trackInfo2.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                      trackInfo2.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                      trackInfo2.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate,
                                      trackInfo2.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutCastInfo = "";
        }
        trackInfoShoutcast = shoutCastInfo;
        // Both branches clear artist, album and year and take the description from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the status page listener, and directly for live tracks that are not looked up.
     * Clears the pending task and item at once, then on the main thread removes the progress
     * dialog, fills the fields and shows the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2) {
        resetTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo2);
                    resetTrackInfoScroll();
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewPageUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup: the task and its track are dropped.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The next preparation of the track info dialog shows it scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    private boolean canWriteSettings() {
        boolean result;

        // Before API level M write settings access is granted at install time, so the answer is
        // true; from M on the system setting decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Show a confirm dialog to warn user about writing settings
     *
     * @param requestCode The request code to be indicated in the intent extra
     * @param index       The index into the list of the item the user wants to set as ringtone
     */
    private void requestWriteSettingsAccess(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(final DialogInterface dialog, final int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_NEGATIVE: {
                                          pendingRequestCode = -1;
                                          pendingItemIndex = -1;
                                          return;
                                      }
                                      case DialogInterface.BUTTON_POSITIVE: {
                                          // OK opens the system write settings screen for this
                                          // package; its return lands in onActivityResult with
                                          // REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION. Cancel, back
                                          // or any other button clears the pending request.
                                          final Intent writeSettingsIntent = new Intent(
                                                  "android.settings.action.MANAGE_WRITE_SETTINGS");
                                          writeSettingsIntent.setData(Uri.parse(
                                                  "package:com.peldador.kicauburungkutilangribut"));
                                          startActivityForResult(writeSettingsIntent,
                                                                 REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION);
                                          return;
                                      }
                                      default: {
                                          pendingRequestCode = -1;
                                          pendingItemIndex = -1;
                                          return;
                                      }
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * This is where we'll get the result from settings intent.  If the user returns
     * with permission to write settings, we'll then do the setRingtone with the
     * previously given index
     *
     * @param requestCode The request code sent to the activity
     * @param resultCode  The result code sent from the settings activity
     * @param data        Optional data from the returning activity
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both pending values must still hold the request stored before the settings
                // screen opened.
                if (pendingRequestCode != -1 &&
                    pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request storage access permission, and if we get it, we'll trigger setRingtone using
     * the index previously provided.  If we already have permission, we'll go directly to setting
     * the ringtone for list item at index provided.
     *
     * @param requestCode The request code to be indicated in the intent extra
     * @param index       The index into the list of the item the user wants to set as ringtone
     */
    private void requestStoragePermission(final int requestCode, final int index) {
        // Stored first so the rationale dialog and onRequestPermissionsResult can finish the
        // request later.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        // Asks for WRITE_EXTERNAL_STORAGE. When a rationale is due, a confirm dialog comes first
        // and only OK sends the system request with the stored code; otherwise the system prompt
        // appears at once. Either way the result arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(final DialogInterface dialog,
                                                                final int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingRequestCode = -1;
                                                  pendingItemIndex = -1;
                                                  return;
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  //Prompt the user once explanation has been shown
                                                  ActivityCompat.requestPermissions(
                                                          Audio485666.this,
                                                          new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                          pendingRequestCode
                                                  );
                                                  return;
                                              default:
                                                  pendingRequestCode = -1;
                                                  pendingItemIndex = -1;
                                                  return;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public final void onCancel(final DialogInterface dialogInterface) {
                                          pendingRequestCode = -1;
                                          pendingItemIndex = -1;
                                      }
                                  }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                                              new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                              requestCode);
            return;
        }
        // Permission already granted: the sound is set now and the pending request cleared.
        switch (requestCode) {
            case REQUEST_READ_STORAGE_FOR_SET_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_READ_STORAGE_FOR_SET_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_READ_STORAGE_FOR_SET_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid index with an item, a
     * source that is not live, and for the ringtone type a phone radio. Each failure shows a
     * toast, some naming the sound type. On success SetRingtoneService is started with the item,
     * the list's folder and the type.
     */
    private void setRingtone(final int index, final int type) {
        final String storage = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storage)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getRingtoneTypeLabel(type)),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneAvailable() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.AUDIO_ITEM",
                                            item);
                            intent.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            intent.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_TYPE",
                                            type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show a confirm dialog to warn user about requesting permission
     *
     * @param message                The message the user will see
     * @param onClickListener        The positive and negative click listener comes here
     * @param onCancelDialogListener The cancel listener comes here
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelDialogListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelDialogListener)
                .create()
                .show();
    }

    /**
     * True when no telephony manager is returned or the phone type is anything but
     * PHONE_TYPE_NONE, which devices without a phone radio report.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the Toast once and reuses it, setting the new text before each show.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws. Callers in this
     * class pass only those three.
     */
    private String getRingtoneTypeLabel(final int type) {
        final int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Uri of the last live stream whose status page lookup failed as not a status page or
     * unreachable; isNewPageUrl skips a new lookup for it, and it is kept across restarts.
     * Declared volatile, and written by the lookup's error callback.
     */
    volatile String lastBadPageUrl;
    /**
     * Values shown by updateTrackInfoViews; a null or empty value hides its row. They are saved
     * and restored with the instance.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog; read on save, reset to 0 before a new dialog,
     * applied by updateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be visible; cleared by OK or cancel and saved with
     * the instance.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being looked up; a non-null value saved with the instance marks a lookup
     * in progress.
     */
    AudioItem pendingItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Running lookup, kept so onDestroy and the progress dialog's cancel can stop it.
     */
    TrackInfoTask pendingTask;
    private View trackInfoView;
    /**
     * True when the track arrays need the manager to expand them; then the list is loaded from
     * JSON on create and restart and saved to it on stop.
     */
    private boolean playlistExpandable;
    /**
     * Asks the next connection or adapter refresh to play the first track; onCreate resets it to
     * false.
     */
    private boolean refreshPending;
    private boolean configChanging;
    /**
     * Refresh menu item, or null before the menu exists or when it was removed.
     */
    private MenuItem refreshItem;
    /**
     * A refresh progress request waiting for the menu; see updateRefreshVisibility.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; true for expandable lists.
     */
    private boolean needRefreshAction;
    private CacheEventListener cacheEventListener;
    /**
     * The sync in progress; a new one cancels it, and onStop cancels it too.
     */
    private Audio485666.CacheSyncTask cacheSyncTask;

    /**
     * LOADED and EXPANDED both adopt the manager's published list with the stored modes, reconcile
     * it with the player and refresh the adapter and indicators; LOADED also saves the list back
     * and refreshes the playback controls, while EXPANDED hides the refresh progress. NOT_LOADED
     * falls back to expanding from resources. Of the error statuses, only ERROR_EXPANDING has an
     * effect, hiding the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.peldador.kicauburungkutilangribut.Audio485666.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // switching is worked out before playlist is replaced, since it compares the
                // player's list with the old one: true when the player is known and holds no list
                // or the same list. Then the new list goes to the player after the sync.
                boolean switching = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                                            !audioService.getPlaylist().sameAs(playlist)) {
                    switching = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio485666_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Saving right after a load writes the list back with the modes just applied.
                    savePlaylist();
                    if (switching) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.peldador.kicauburungkutilangribut.Audio485666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.peldador.kicauburungkutilangribut.Audio485666.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean switching = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                                            !audioService.getPlaylist().sameAs(playlist)) {
                    switching = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio485666_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (switching) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefresh();
                return;
            }
            if (!"com.peldador.kicauburungkutilangribut.Audio485666.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                && "com.peldador.kicauburungkutilangribut.Audio485666.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.peldador.kicauburungkutilangribut.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Drops each broadcast while the player holds a different list. STATE_CHANGED updates buttons,
     * blink, title and seek bar for the new state and redraws the rows; POSITION_CHANGED moves the
     * seek bar and elapsed time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message
     * as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.peldador.kicauburungkutilangribut.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString =
                        intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.STATE");
                intent.getIntExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);
                // A missing STATE extra or a name that is not a PlaybackState constant makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A real title is blanked on stop, while the no_track placeholder is kept.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing goes through refreshPlaybackUi, which also restarts the progress
                        // ticker.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.peldador.kicauburungkutilangribut.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.peldador.kicauburungkutilangribut.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.peldador.kicauburungkutilangribut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.peldador.kicauburungkutilangribut.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the player is stopped and a
                // real title is showing, incoming text is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.peldador.kicauburungkutilangribut.broadcast.TRACK_CHANGED".equals(action)
                && "com.peldador.kicauburungkutilangribut.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra(
                        "com.peldador.kicauburungkutilangribut.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each track of the activity's list with files on
     * disk, on a background thread. With the player known it also marks the player's current track
     * PLAYING, STREAMING or PAUSED, moves stale PLAYING or STREAMING marks on other tracks to
     * STOPPED and starts queued downloads when auto download is on. The loops check isCancelled
     * between tracks, and the result tells onPostExecute whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio485666 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean madeChange = false;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean samePlaylist =
                            activity.playlist.sameAs(activity.audioService.getPlaylist());

                    // Get this for comparison with playing or streaming item
                    final AudioItem currentItem =
                            samePlaylist ? activity.audioService.getCurrentItem()
                                         : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean currentTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.isLoaded(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record has a downloaded flag and a state. A set flag is
                                // cleared when caching is off or the file is gone; a DOWNLOADED
                                // state without the flag sets the flag when the file exists and
                                // otherwise falls back to NONE.
                                if (cacheItem.downloaded) {
                                    // A shared item that is no longer available in the cache
                                    if (!(cacheEnabled && isCachedFile(activity, cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        madeChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    madeChange = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                if (autoQueue && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING) &&
                                           (!samePlaylist || !currentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    madeChange = true;
                                }
                            }
                            // For the player's current track the state follows the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // untouched when stopped.
                            if (samePlaylist && currentTrack) {
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                               ? CacheItem.CacheState.STREAMING
                                               : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newState);
                                madeChange = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded flags and DOWNLOADED states are
                    // reconciled, by the same rules; tracks without a cache record are skipped.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.isLoaded(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && isCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                madeChange = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(madeChange);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean madeChange = (Boolean) result;
            if (!isCancelled() && madeChange && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the cache service is bound and resolves a non-empty file name to a path that
     * exists on disk.
     */
    private static boolean isCachedFile(Audio485666 activity, final String fileName) {
        return activity.cacheService != null && fileName != null &&
               fileName.length() > 0 && new File(activity.cacheService.getCachePath(fileName))
                                                          .exists();
    }
}
