/*
 * Runs a playlist screen: a RecyclerView of audio tracks with transport controls, a track info
 * dialog, and a per-track context menu for playing, caching, sharing and setting sounds. onCreate
 * either builds the playlist from resource arrays or, when the list is expandable, asks
 * Audio485599_PlaylistManager to load or expand it, and the results come back as local broadcasts.
 * onStart binds AudioService and AudioCacheService and registers the receivers, and onStop saves
 * the list, unbinds and unregisters them. The playlist field is shared with the player: the
 * connection and broadcast handlers either adopt the service's copy or hand this one over, and
 * most controls act only when isPlayingPlaylist holds.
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

/**
 * Listens for clicks on the transport buttons, and serves as the PlaylistAdapter's item-click and
 * context-menu listener. Row taps reach onItemClick and context-menu requests reach
 * onCreateTrackContextMenu, each with the row position.
 */
public class Audio485599 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    // constants
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the managed dialogs used with showDialog and removeDialog. DIALOG_GET_TRACK_INFO is
     * the progress dialog, and its onPrepareDialog starts the lookup. DIALOG_TRACK_INFO shows the
     * result. Both ids are switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Bundle keys. onSaveInstanceState writes each one and onCreate reads it back, so both sides
     * must use the same constant. STATE_GETTING_TRACK_INFO holds the pending AudioItem as a
     * Parcelable. The other keys hold strings, booleans and the scroll offset.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_REFRESH_ANIMATING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Preference keys. The first three go to the per-activity getPreferences file in savePrefs,
     * and refreshList reads the list index back. PLAYLIST_MODE and REPEAT_MODE go to the named
     * file from getPrefs and hold enum names such as SEQUENTIAL or ONE_TRACK.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    // properties
    int colorIndex = -1;
    /**
     * Background of the music controls. onToolbarSwatchReady takes it from the toolbar swatch
     * whenever the swatch value is not -1.
     */
    private int toolbarColor;

    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it with
     * the activity and the string "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Vertical offset of the track info dialog's scroll view. onSaveInstanceState reads it live
     * from the open dialog, onCreate restores it and updateTrackInfoViews scrolls back to it. A
     * new result dialog sets it to 0 so it opens at the top.
     */
    int trackInfoScrollY;
    /**
     * True when Playlist.isExpandable reports it for the track arrays. The playlist then arrives
     * from the manager service through load or expand broadcasts, and onStop saves it back. When
     * false, onCreate builds the list directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays as soon as both the playlist and the service are ready.
     * onServiceConnected and refreshList clear it after use.
     */
    private boolean playFromStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // services
    private AudioService audioService;
    /**
     * Set in cacheConnection from the binder. While it is null, most cache actions in the context
     * menu fall back to a startService intent instead.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService in onStart. It is cleared on unbind or disconnect, and
     * onStart binds again only while it is false.
     */
    private boolean cacheBound;

    // receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only when its field is null. onStop
     * unregisters it and sets the field back to null, so null means not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The one running sync. startCacheSync cancels it before starting another, and onStop cancels
     * it.
     */
    private CacheSyncTask cacheSyncTask;

    // views
    protected RecyclerView recyclerView;
    /**
     * Used to restore and save the scroll position and to scroll to the current track.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh item, set in onCreateOptionsMenu. It is null before the menu exists and
     * when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that startRefreshAnimation ran while refreshItem was null, so onCreateOptionsMenu
     * starts the animation once the item exists. It is false while an animation actually runs on
     * the item. It is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh entry in the options menu. It is set for expandable playlists.
     */
    private boolean needRefreshAction;

    // track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    /**
     * True while the track info dialog is showing. The dialog's OK and cancel handlers clear it.
     * It is saved so onPrepareDialog refills the views after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Status text for live streams, built in showTrackInfo. File tracks set it to "" so the
     * section is hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, non-null while a lookup is pending. It is saved in the
     * bundle, and a restored one makes onCreate load an expandable playlist with a max age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * The inflated track info layout, set when DIALOG_TRACK_INFO is created and null before that.
     */
    private View trackInfoView;
    /**
     * The running lookup task. The progress dialog's cancel handler and onDestroy cancel it, and
     * resetTrackInfo clears it.
     */
    TrackInfoTask infoTask;
    /**
     * A live-stream address whose last fetch failed as unreachable or as not a status page, so
     * isNewPageUrl skips it. It is declared volatile so a value written on one thread is seen by
     * reads on another.
     */
    volatile String lastBadPageUrl;

    // audio playback
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheEventListener cacheEventListener;

    /**
     * refreshControls looks it up again on each call. onStop sets it to null so the next start
     * finds the view again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. Setting it to null, as onStop and playTrack do, forces a new lookup. It
     * also makes refreshControls rewrite the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Only one of the play and pause buttons is visible at a time, as updatePlayPauseButtons
     * decides.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Action of a sound request that is waiting for a permission: 1 ringtone, 2 notification
     * sound, 3 alarm sound, -1 none. The same numbers serve as the context-menu group ids and the
     * permission request codes.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position for the pending action, -1 when none. Every path that finishes or drops
     * the request resets both fields together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;
    private int controlColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons in their off state. applyColors sets it, starting from
     * controlColor.
     */
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBound is set on connect. bindRequested is set just before bindService, so onStart and
     * playTrack do not bind twice while a bind is still in flight. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu entries. onContextItemSelected checks each one again. The
     * ringtone entry also needs hasTelephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    // blinking of the current time while paused
    private boolean blinkState = false;

    // misc
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in the
     * bundle. It is compared with the no_track string to decide whether the service's title may
     * replace it.
     */
    private String statusText;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. onServiceConnected or
     * refreshList plays it once both the playlist and the service exist, then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds the player. On connect it first shows the current state, then reconciles the
     * playlists. A non-empty service list that is sameAs this one replaces this object, an empty
     * or absent one receives this list, and a different non-empty one is left alone. A pending
     * auto-play or play-from-start request runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's reference may yield null, and the checks below allow for that.
            // serviceBound is set either way.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so isPlayingPlaylist here compares the
            // activity's own playlist with the service's.
            refreshControls();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused player is shown by a blinking current time.
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // An empty service list counts like no list, so the service receives this one.
                if (current != null && current.size() != 0) {
                    // adopt the service's copy of this playlist
                    if (playlist.sameAs(current)) {
                        // The activity now holds the object the service returned, and the adapter
                        // below is pointed at it as well.
                        playlist = current;
                        // startPosition 0 and auto-start off are written together every time this
                        // class hands a playlist to the service.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // A track from the launching intent takes priority over playFromStart. Both
                // requests are cleared so each runs only once. playTrack hands this list to the
                // service before playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                } else if (playFromStart) {
                    playTrack(0);
                    playFromStart = false;
                }
            }
            // The icons follow the stored preferences, which getRepeatPref and getShufflePref
            // read.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its reference. Only serviceBound is cleared.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache store. On connect it selects the cache files and starts a sync. The sync
     * runs only if the playlist already exists; otherwise refreshList starts it later.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current file is set before the merge call with this screen's own file name, and
            // the sync starts only after both calls.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio485599_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The listener is dropped together with the connection.
            cacheEventListener = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, and blinkState holds the
     * state for the next run. BlinkController handles the scheduling.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the player once a second while it plays. Each run copies the position into the seek
     * bar and the time text. It schedules itself again only if the service still reports playing.
     * A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // The progress is set to -1 here as well, and the bar clamps it to its
                        // minimum.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the callback to that view. Once the
                        // player stops, the chain ends until refreshControls posts it again.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio485599_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The order of steps matters. The controls stub is inflated before the buttons are looked up.
     * The RecyclerView and layout manager must exist before refreshList can run. Saved state is
     * restored before the playlist decision, because a pending info lookup changes the load's max
     * age.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set title in collapsing toolbar layout
        setToolbarTitle(R.string.Audio485599_activity_title);

        // transport controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // With setInflatedId(NO_ID), the inflated layout keeps the id it declares instead of
        // taking one from the stub. If inflation returns null, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields for updatePlayPauseButtons. The other buttons only
        // need this activity as their listener.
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
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size means that changes to the rows do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // colorIndex starts at -1, so onCreate always loads the default here. Its name is the
        // share text of last resort.
        if (colorIndex == -1) {
            colorIndex = ColorNames.getDefaultIndex(this);
        }

        // Set when a lookup was pending at save time. It makes an expandable playlist load with a
        // max age of 0 below.
        boolean showTrackInfo = false;

        // state
        if (icicle != null) {
            // Restores what onSaveInstanceState wrote. Missing keys give false, null or 0.
            showingTrackInfo = icicle.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadPageUrl = icicle.getString(STATE_LAST_BAD_HTML);
            pendingInfoItem = icicle.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = icicle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = icicle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = icicle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = icicle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = icicle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = icicle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = icicle.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            statusText = icicle.getString(STATE_STATUS_TEXT);
            // Shows the restored title at once instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = icicle.getBoolean(STATE_REFRESH_ANIMATING);
            needRefreshAction = icicle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {

            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // playlist
        playFromStart = false;

        // When the manager is idle, an expandable playlist is requested from it and any other
        // playlist is built here from the resource arrays. When the manager is busy, nothing is
        // requested, and its broadcast delivers the list later.
        if (!Audio485599_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio485599_track_types, R.array.Audio485599_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when the info dialog was open or a lookup was pending, and one
                // day otherwise. A plain launch passes 86,400,000 ms, while a restore with
                // pendingInfoItem set passes 0.
                long maxAgeMillis = showingTrackInfo || showTrackInfo? 0L : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMillis);
            } else {
                // The manager is not involved here: the list is built synchronously and
                // refreshList shows it.
                Playlist.PlaylistBuilder audioBuilder = new Playlist.PlaylistBuilder(this);
                // This id and ownerClassName must match those in expandPlaylist, so both
                // builds describe the same stored playlist.
                audioBuilder.id = "Audio485599/playlist_917309_782713_485599";

                Playlist.PlaylistBuilder builder = audioBuilder.withResources(
                        this,
                        R.array.Audio485599_track_files,
                        R.array.Audio485599_track_titles,
                        R.array.Audio485599_track_descriptions,
                        R.array.Audio485599_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, not from the resource data.
                builder.shuffleMode = getShufflePref();
                builder.repeatMode = getRepeatPref();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed again. After recreation it came
            // from the bundle.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio485599_track_types, R.array.Audio485599_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu is not built yet, so this call only records the request in
            // refreshAnimating.
            if (Audio485599_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyColors for the toolbar theme's primary color. onToolbarSwatchReady later
        // applies the swatch color.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout that onCreate uses.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs when the screen returns after onStop. An EXPANDED status runs the expansion again and a
     * SAVED status reloads with a one-day max age. Other statuses, and non-expandable playlists,
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio485599_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and the player state are written on every pause.
        savePrefs();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a restart caused by a configuration change. onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Saved only when non-null, because onCreate treats its presence as a pending lookup.
        if (pendingInfoItem != null) {
            state.putParcelable(STATE_GETTING_TRACK_INFO, pendingInfoItem);
        }

        state.putString(STATE_LAST_BAD_HTML, lastBadPageUrl);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The offset is read from the view only while the dialog is showing. Otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(STATE_REFRESH_ANIMATING, refreshAnimating);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Always returns "audio_event", the lowercased "Audio" followed by the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Binds both services again, registers the three local receivers and redraws the controls.
     * Each step is guarded, so a repeated onStart without an onStop in between neither binds nor
     * registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and player type 0 are carried in the bind intent.
            Intent intent = new Intent("com.peldador.kicauburungkutilangribut.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service picks this screen's cache files when it connects, and saves them
        // when the last screen unbinds.
        if (!cacheBound) {
            // A false return leaves cacheBound false, so the next onStart tries to bind again.
            cacheBound = bindService(new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts (state, now-playing text, position, track change and error) are all
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {

            // audio service receiver
            IntentFilter filter = new IntentFilter("com.peldador.kicauburungkutilangribut.broadcast.STATE_CHANGED");
            filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.POSITION_CHANGED");
            filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.TRACK_CHANGED");
            filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }


        if (setRingtoneReceiver == null) {
            // Result broadcasts of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.peldador.kicauburungkutilangribut.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager broadcasts. PLAYLIST_SAVED reaches the receiver, but no branch acts
            // on it.
            IntentFilter filter = new IntentFilter("com.peldador.kicauburungkutilangribut.Audio485599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.peldador.kicauburungkutilangribut.Audio485599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.peldador.kicauburungkutilangribut.Audio485599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.peldador.kicauburungkutilangribut.Audio485599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.peldador.kicauburungkutilangribut.Audio485599.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the no-track state until audioConnection reports the service, unless an earlier
        // connection left audioService set.
        refreshControls();
    }

    /**
     * Undoes onStart. It stops the blink, saves an expandable playlist, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The blink starts again in onServiceConnected, once onStart binds the player.
        stopBlink();

        // if not saved, save the current playlist
        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding.
            if (!Audio485599_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) interrupts doInBackground, and the task's loops also check isCancelled
            // on each pass.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in flight (bindRequested without serviceBound) is undone too, so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Like audioService, cacheService keeps its last value: the sync task cancelled above may
        // still be reading it.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }


        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes refreshControls and setTrackTitle look them up again after a
        // restart. It also makes the title be rewritten from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh view and clears any recorded request.
        stopRefreshAnimation();
    }

    /**
     * The running lookup is cancelled, and the pending item and the service reference are dropped,
     * before the base class finishes destroying the activity.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * Called once per id. The dialog is reused by later showDialog calls until removeDialog drops
     * it. The info layout is kept in trackInfoView so updateTrackInfoViews can fill it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case DIALOG_TRACK_INFO:
                // Inflated without a parent, because the AlertDialog hosts the view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK and cancelling both mark the dialog as no longer
                                // shown, so onPrepareDialog does not refill it after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GET_TRACK_INFO:
                // An indeterminate progress dialog shown while the lookup runs. Each time it is
                // shown, its onPrepareDialog starts a new lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a running task is cancelled. removeDialog makes the next request
                        // build a new progress dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            resetTrackInfo();
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        // set music toolbar color
        if (rgb != -1) {
            // -1 means there is no swatch color, and the controls' background stays as it is.
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // titleTextColor may be -1, in which case applyColors falls back to the toolbar theme.
        applyColors(titleTextColor);
    }

    /**
     * Copies the trackInfo* fields into the views of the track info dialog. Before the dialog
     * exists there are no views, and onPrepareDialog fills them when it opens.
     */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            // A null or empty title shows the track_has_no_title text instead of being hidden.
            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        // The scroll offset is restored only when a description is shown. The scroll is posted so
        // it runs after the new text has been laid out.
        if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                scroll.post(new Runnable() {

                    @Override
                    public void run() {
                        scroll.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
    }

    /**
     * One section (artist, album, year, shoutcast, description) shows its heading, divider and
     * text only when the text is non-empty. Null and "" both hide it. True when the text shows.
     */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        boolean show = text != null && text.length() > 0;
        int visibility = show ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) heading.setVisibility(visibility);
        View line = trackInfoView.findViewById(lineId);
        if (line != null) line.setVisibility(visibility);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        // A missing text view counts as not shown, even though the heading and divider may already
        // have been made visible.
        if (textView == null) {
            return false;
        }
        if (show) {
            // Text is set only when the section is shown, so a hidden view keeps its old text.
            textView.setText(text);
        }
        textView.setVisibility(visibility);
        return show;
    }

    /**
     * Runs on every showDialog call, so a new lookup starts each time the progress dialog opens.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:
                // After recreation showingTrackInfo is true, and the restored trackInfo fields
                // refill the new views.
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;

            // The fetch starts from onPrepareDialog, and pendingInfoItem is its only input. A null
            // item closes the progress dialog with a toast.
            case DIALOG_GET_TRACK_INFO:
                if (pendingInfoItem != null) {
                    // Live streams fetch status-page metadata from item.uri. Other items read
                    // their tags from an asset or from a file.
                    final AudioItem item = pendingInfoItem;

                    // check for live stream
                    if (item.source.isLive()) {
                        String url = item.uri;
                        // Live streams whose address is null, or equal to lastBadPageUrl, skip the
                        // network request and show empty info.
                        if (isNewPageUrl(url)) {
                            pendingInfoItem = item;
                            MetadataTask.Listener listener = new MetadataTask.Listener() {

                                @Override
                                public void onMetadata(TrackInfo2 trackInfo) {
                                    // showTrackInfo posts its UI work to the handler, so it does
                                    // not matter which thread calls this.
                                    showTrackInfo(item, trackInfo);
                                }

                                // Only an unreachable server (-1) or an answer that is no status
                                // page (-3) marks the address as bad, so the next request for it
                                // skips the fetch. Other codes leave lastBadPageUrl alone.
                                @Override
                                public void onError(String url, int code) {
                                    if (code == MetadataTask.NOT_A_STATUS_PAGE || code == MetadataTask.UNREACHABLE) {
                                        lastBadPageUrl = url;
                                    }
                                }
                            };
                            // The task is stored in infoTask so the progress dialog's cancel
                            // handler can stop it.
                            MetadataTask task = new MetadataTask(listener);
                            infoTask = task;
                            task.execute(new String[]{url});
                        } else {
                            // With the empty info object, showTrackInfo shows only the item's
                            // title and description.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                // The lookup is marked finished at once, and the UI update follows
                                // on the handler.
                                resetTrackInfo();
                                if (handler != null) {
                                    // handler was created with the activity on the main thread, so
                                    // the dialog work runs there whatever thread this is called
                                    // from.
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            // The title falls back to item.title when the tags
                                            // have none. Missing tags are null or "", which
                                            // updateTrackInfoViews hides. File tracks never have
                                            // shoutcast info.
                                            trackInfoTitle = trackInfo != null && trackInfo.title != null
                                                    && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
                                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            updateTrackInfoViews();
                                            showingTrackInfo = true;
                                            resetTrackInfoScroll();
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset items open a file descriptor from the app's assets. Other files
                        // are read by path.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoTask = task;
                            try {
                                // A non-empty playlist folder is prefixed, e.g. folder "music"
                                // and entry "a.mp3" give "music/a.mp3". openFd throws
                                // IOException when the asset is missing or stored compressed.
                                // Both cases reach the catch below.
                                AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist != null ? playlist.folder : null));
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                resetTrackInfo();

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            new AlertDialog.Builder(Audio485599.this)
                                                    .setMessage(getString(R.string.file_not_found, item.uri))
                                                    .setPositiveButton(android.R.string.ok, null)
                                                    .create()
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither assets nor live streams are read from
                            // item.uri.
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // The removal is posted, so it runs after the current showDialog call has
                    // finished. The user is then told the info could not be had.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Audio485599.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Builds the menu. The share entry either moves to the action bar or is removed. The refresh
     * entry is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            // move the share option to the action bar
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // disable the share action
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Now that the item exists, a request recorded while there was no menu starts the
            // animation.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            // refreshItem must be null when the entry is gone, so that startRefreshAnimation only
            // records requests.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat entries from the stored preferences each time the menu opens.
     * This keeps them in step with changes made through the transport buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {

            // check item for current shuffle mode
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks shuffle_mode_on.
                MenuItem check = shuffleMenu.findItem(getShufflePref() == Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatPref();
                // OFF, and any mode not listed, keep repeat_mode_off. For example, a stored
                // ALL_TRACKS checks repeat_mode_all.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem check = repeatMenu.findItem(id);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // The scroll position and player state are saved before the expansion replaces the
            // playlist.
            case R.id.refresh:
                savePrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // Scrolls to the current row. A current index of -1 means there is no current
                // track, and a toast is shown instead.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;


            case R.id.stop:
                if (audioService != null) {
                    // The stop action is sent to the service as a start command, addressed to the
                    // bound service's class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The share text comes from the service's current track when it has one, then from the
            // playlist's current item, then from the color name. For example, a stream titled Song
            // gives the listening_to text for "Song", followed by a space and the stream uri.
            case R.id.share:
                String message = "";
                // A message is built only when the service has a track. The "no track" placeholder
                // title is never shared. The uri of a shareable item is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    // When nothing else could be said, the colorIndex name is passed to
                    // listening_to.
                    message = getString(R.string.listening_to, ColorNames.getName(this, colorIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle entries leave handled false, so the base class also receives the item
            // and its result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries count as handled only when a playlist exists. Otherwise the base
            // class receives the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        // A handled item returns true. Otherwise the base class decides.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expands the refresh item's action view when the item exists, and refreshAnimating then
     * becomes false. When there is no item, refreshAnimating becomes true, and onCreateOptionsMenu
     * starts the animation later.
     */
    private void startRefreshAnimation() {
        refreshAnimating = refreshItem == null;
        if (!refreshAnimating) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the action view if there is one, and always clears the recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Points the adapter at the current playlist, starts a cache sync, restores the saved scroll
     * position and then settles any pending auto-play. It runs after onCreate builds the playlist
     * and after a manager broadcast replaces it.
     */
    private void refreshList() {

        // list adapter
        if (recyclerView == null) {
            // Nothing is done before the RecyclerView exists.
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context and as both
            // listeners. Later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio485599));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();

        // restore preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index saved by savePrefs, or 0 when none was saved.
            int index = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without both a playlist and a service, autoPlayTrack stays set, and onServiceConnected
        // runs it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.sameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. A paused service on this same list is left to resume where it stopped.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(autoPlayTrack);
                }

                // The request is used up even when playback was not started.
                autoPlayTrack = -1;
            } else if (!playFromStart) {
                // No request is pending, and playFromStart is left false.
                return;
            } else {
                boolean playlistMatch = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(0);
                }
            }

            playFromStart = false;
        }
    }

    /**
     * Brings the cache records of this playlist in line with the disk and the player, once both
     * the playlist and the cache service are there. A newer run replaces a running one.
     */
    private void startCacheSync() {
        // Needs both the playlist and the cache service. Whichever of the two arrives last starts
        // the sync.
        if (playlist != null && cacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * maxAgeMillis is passed as MAX_AGE_MILLISECS: 0 or 86,400,000 ms in this class.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Sent to the manager service with the playlist file name. On PLAYLIST_LOADED the receiver
        // adopts the result, and on PLAYLIST_NOT_LOADED it expands the list instead.
        Intent intent = new Intent("com.peldador.kicauburungkutilangribut.Audio485599.PlaylistManager.action.LOAD",
                null, Audio485599.this, Audio485599_PlaylistManager.class);
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME",
                "Audio485599_playlist.json");
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * expandPlaylist sends an empty playlist with the same id, owner and modes as onCreate.
     * The manager fills it from the resource arrays. The result comes back as PLAYLIST_EXPANDED
     * and is read through getCurrentPlaylist.
     */
    private void expandPlaylist() {
        // The intent is built with the application context.
        Intent intent = new Intent("com.peldador.kicauburungkutilangribut.Audio485599.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio485599_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio485599/playlist_917309_782713_485599";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShufflePref();
        builder.repeatMode = getRepeatPref();
        builder.ownerClassName = getClass().getName();
        // The empty playlist goes through the manager class's static handoff before the service
        // starts.
        Audio485599_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio485599_track_files);
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio485599_track_titles);
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio485599_track_descriptions);
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio485599_track_types);
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME",
                "Audio485599_playlist.json");
        // Asks the manager to save the expanded list to the same file that loads read.
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through its static handoff, then starts the SAVE
     * action with the playlist file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.peldador.kicauburungkutilangribut.Audio485599.PlaylistManager.action.SAVE", null,
                Audio485599.this, Audio485599_PlaylistManager.class);
        saveIntent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME",
                "Audio485599_playlist.json");
        Audio485599_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Joins the title with whichever of artist, album and year are non-empty, in parentheses and
     * separated by commas. For example, title T with artist A and year 1999 gives "T (A, 1999)",
     * title T with only album B gives "T (B)", and a title alone gives "T". A stream item gets a
     * space and its uri appended. The result is always wrapped by the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = title + " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                    nowPlayingText = metadata;
                } else {
                    nowPlayingText = title;
                }
                if (item.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else {
                // Without a title, only the uri is used, and only when it is non-empty.
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets the playlist's current index. If the adapter has an item at that position and the
     * service exists, it hands the playlist over, sends the play action with the index, and then
     * refreshes the controls or binds. With no service nothing is sent, although the current index
     * has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is looked up through the adapter, which is expected to show the same playlist.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                // request playback
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", position);
                startService(intent);

                // update ui
                trackTitleView = null; // refresh the view
                // When the service is not bound, the same play intent is used for binding, and
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * An onColor of -1 takes the toolbar theme's primary color, and any other value is used as
     * given. The indicator color starts as controlColor and is replaced by the theme's secondary
     * color when the theme resolves. Icons are tinted with SRC_IN, so the color follows only the
     * icon's shape.
     */
    private void applyColors(int onColor) {
        // control text color
        if (onColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute does not resolve, controlColor keeps its previous value.
            if (themeResId != 0) {
                onColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = onColor;
            }
        } else {
            controlColor = onColor;
        }

        // indicator color - by default this is the control color
        indicatorColor = controlColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
        }

        // player controls
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Redraws the transport area. Without a service, or with the service on another playlist, it
     * resets to 0:00, shows no_track and disables the bar. Otherwise the bar's range and position,
     * the times and the title come from the service, the one-second updater starts while the
     * player plays, and the seek listener is set.
     */
    private void refreshControls() {

        // seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // The rows are redrawn to match the reset state.
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The bar is enabled only when the service plays this list. Its range then comes
                // from getDuration, in the same units as getPosition.
                seekBar.setEnabled(true);

                // check for track
                if (audioService.hasTrack()) {

                    // set the maximum
                    seekBar.setMax(audioService.getDuration());

                    // now playing text
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when the view was dropped, no title was shown
                        // yet, or no_track is showing. This keeps a newer title from a broadcast
                        // from being overwritten.
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // current position
                    int currentPosition = audioService.getPosition();
                    String timeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    // total time
                    int playerDuration = audioService.getDuration();
                    timeText = "0:00";
                    // A duration of -1 shows 0:00.
                    if (playerDuration != -1) {
                        timeText = TimeFormatter.format(playerDuration);
                    }
                    setTotalTimeText(timeText);

                    // UI updater
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // update the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // The listener is replaced on every refresh. A drag by the user seeks the
                    // player only when it plays this playlist, but the time text follows the drag
                    // whenever a service exists.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // playback indicators
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows pause only when the service is playing this activity's playlist, and shows play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();

        // update buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying? View.VISIBLE : View.GONE);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the bundle still saves it.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {

                // Play hands this playlist to the service first. It then asks the service to play
                // the playlist's current index, or 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {

                        // start playing
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop are forwarded only when a service is connected.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service plays this list, the previous action moves it to the previous
                // track. Otherwise only the local current index moves and the rows are redrawn.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                case R.id.indicator_shuffle:
                    if (getShufflePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatPref();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Writes the first fully visible row, the playback state name and the current index, using a
     * synchronous commit. Nothing is written before the layout manager exists. NO_POSITION,
     * returned when no row is fully visible, is stored as 0.
     */
    private void savePrefs() {

        if (layoutManager != null) {

            // get index of first visible list row
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREFS_LIST_INDEX, listIndex);

                    // save player state
                    if (playlist != null) {
                        // The player state is saved only when there is a playlist.
                        ed.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Shared across the app under a fixed name, with MODE_PRIVATE. Shuffle and repeat live
     * here, while the list position uses the per-activity getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.peldador.kicauburungkutilangribut.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name, with OFF as the default. valueOf never returns null and throws for an
     * unknown name, so the fallback chain below runs only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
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
     * Works like getRepeatPref, with SEQUENTIAL as the default name. An unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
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

    /**
     * SEQUENTIAL, and any other mode, shows the plain shuffle icon tinted with indicatorColor.
     * SHUFFLE keeps the current drawable and tints it with controlColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in indicatorColor, ONE_TRACK shows the repeat-one icon in
     * controlColor, and ALL_TRACKS shows the repeat icon in controlColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next call replaces this filter, so the icon ends up tinted with
                    // controlColor.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both icons follow the stored preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShufflePref());
        updateRepeatIcon(getRepeatPref());
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon, stores the mode
     * in the shared preferences and then shows the toast, if any. Menu callers pass null and get
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the local playlist and shuffles it when shuffle is turned on, then sets the
     * mode on the service's playlist. The service's list is shuffled as well only when there is no
     * local playlist or p.matches(playlist) is false. Turning shuffle off only changes the mode on
     * both lists, and neither list is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.matches(playlist))) {
                p.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Creates the toast once with empty text and afterwards only swaps the text. A null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * Negative positions are ignored. Any other position starts playing the tapped row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action and the item id carries the row position,
     * which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Nothing is added for an invalid position, and track info is offered only when the
     * item exists.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony support.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position and the group id selects the action. Groups 1 to 3 first
     * need permission to write system settings. When that is missing, the request is stored and
     * completed in onActivityResult.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 goes to the base class without being decoded.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                // set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                // set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                // set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            // Builds the share text for the chosen row rather than for the playing track.
            case 4:
                // share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorNames.getName(this, colorIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // The progress dialog's onPrepareDialog starts the lookup for
                        // pendingInfoItem.
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Downloads the item and then plays it; only cacheable, non-live items qualify. The
            // play intent carries the index, the playlist id, the manager's action prefix, an
            // optional title and a PendingIntent that reloads the playlist file. The play intent
            // is then wrapped in a PendingIntent and handed to the download.
            case 11:
                // download and play when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // load and play PendingIntents stay distinct instead of one matching the
                        // other.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        // The player loads this list from its saved file, so it is saved first.
                        savePlaylist();

                        // set up the intent for immediate play
                        intent = new Intent("com.peldador.kicauburungkutilangribut.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", position);
                        intent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);

                        // include the playlist manager params
                        if (p != null) {
                            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio485599_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.TITLE", title);
                        }

                        // include the playlist load intent
                        Intent loadIntent = Audio485599_PlaylistManager.createLoadIntent(this, "Audio485599_playlist.json");
                        intent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playService = PendingIntent.getService(this, requestCode, intent, 0);

                        if (playService != null) {
                            // Without a bound cache service, the same download goes through a
                            // DOWNLOAD intent that carries AUTOPLAY true and the play
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playService);
                            } else {
                                intent = new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY", true);
                                intent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY_INTENT", playService);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Caches the item without playing it afterwards. The same cacheable, non-live rule
            // applies.
            case 12:
                // cache for offline listening
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service, because there is no intent fallback for
            // it.
            case 13:
                // cancel caching for offline listening
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the chosen row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row the player is on, and only within this playlist.
            case 16:
                // pause
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the playing row, the player seeks to 0 and the cache service's stored progress
            // for the item is set to 0. For any other row only the stored progress is reset, and
            // only when a cache service is bound. The rows are redrawn only if something changed.
            case 18:
                // rewind
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the cached copy through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                // remove download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its checks stopped the action.
        return true;
    }


    /**
     * One listener serves both buttons and tells them apart by which. Cancelling the dialog goes
     * to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the action and row, then shows an explanation. Confirming opens the system
     * write-settings screen for this package with request code 50. Declining or cancelling clears
     * the stored request.
     */
    private void requestWriteSettings(int action, int position) {
        pendingRequestCode = action;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.peldador.kicauburungkutilangribut"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request code 50 means the user returned from that screen. If writing settings is now
     * allowed, the stored request continues with the storage check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // perform the pending request
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request again and then needs WRITE_EXTERNAL_STORAGE. When that is already
     * granted, the action runs at once and the request is cleared. When it is not, the permission
     * is requested with the action number as the request code, after an explanation dialog if the
     * system asks for one.
     */
    private void requestStorageAndSet(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio485599.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // clear the original button click
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // clear the original button click
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }

        } else {
            // For example, action 2 with position 4 sets track 4 as the notification sound.
            int action = pendingRequestCode;
            int position = pendingTrackIndex;
            switch (action) {
                case 1:
                    setAsType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // clear the original button click
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the actions used in requestStorageAndSet. A grant runs the action
     * for the stored row, and a denial or an empty result does nothing. The stored request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset indicators
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 the special write-settings grant does not exist, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * True only when the service's playlist is sameAs this activity's. Most controls use it to
     * tell this list apart from another one the player holds.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist and a valid
     * row, that the item is not a live stream, and that ringtones have telephony. Only then does
     * SetRingtoneService receive the item, the playlist folder and the type. Each failed check
     * shows its own toast.
     */
    private void setAsType(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                            R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three used here throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }


    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports that
     * there is none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * When currentTimeView is null, the controller is not stopped either.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only for a non-empty path whose file exists at the cache service's cache path.
     * CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    // hands the new playlist to the service, keeping the current track if both lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already stored newPlaylist in playlist, so the isEqualTo check compares the
        // service's list with the new one. If they are equal, only the playback state is copied.
        // If they are not equal and not sameAs, the service keeps its own list. Otherwise the
        // current index is carried over: the service list's index is kept when its item there is
        // the service's current item, else the item is looked up by identity and then by uri, and
        // the index is set when valid.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.getLock();
                if (!current.isEqualTo(playlist)) {
                    if (!current.sameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // For example, index 3 of the service's list holds a track other than the one
                    // playing, which sits at position 5 in the new list. indexOf gives 5, so the
                    // new list's index becomes 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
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
                // Reached when the lists are equal or were matched, so the playback state moves
                // along with the list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // When the service has no playlist at all, the new one is simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the manager service's results. LOADED and EXPANDED replace the playlist with the
     * one from the manager's static handoff, apply the stored modes and sync the service.
     * NOT_LOADED starts an expansion, and ERROR statuses may stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.peldador.kicauburungkutilangribut.Audio485599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // the service only takes the playlist if it plays nothing else
                boolean updateService = true;
                // Decided against the old playlist, before it is replaced below, so a service
                // playing another list is left untouched.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    updateService = false;
                }

                // get player attributes
                Playlist.RepeatMode repeatMode = getRepeatPref();
                Playlist.ShuffleMode shuffleMode = getShufflePref();

                Playlist p = Audio485599_PlaylistManager.getCurrentPlaylist();
                if (p != null) {

                    // set playlist attributes from preferences
                    playlist = p;
                    // The stored preferences override the modes that came with the list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // A loaded list is saved straight back.
                    savePlaylist();

                    // audioService is non-null whenever updateService is true.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls and the blink follow the new list, because isPlayingPlaylist
                    // now compares against it.
                    refreshControls();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.peldador.kicauburungkutilangribut.Audio485599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // need to expand the playlist
                expandPlaylist();
            } else if ("com.peldador.kicauburungkutilangribut.Audio485599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The NOT_LOADED branch above falls back to expandPlaylist. EXPANDED mirrors
                // LOADED, but it does not save, refresh the controls or blink, and it always stops
                // the refresh animation.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
                    updateService = false;
                }

                // get player attributes
                Playlist.RepeatMode repeatMode = getRepeatPref();
                Playlist.ShuffleMode shuffleMode = getShufflePref();

                Playlist p = Audio485599_PlaylistManager.getCurrentPlaylist();
                if (p != null) {

                    // set playlist attributes from preferences
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.peldador.kicauburungkutilangribut.Audio485599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.peldador.kicauburungkutilangribut.Audio485599.PlaylistManager.broadcast.ERROR".equals(action)) {

                // SAVED matches none of these branches. For ERROR, the STATUS extra must name a
                // PlaylistStatus constant, since valueOf throws otherwise, and only
                // ERROR_EXPANDING does anything.
                String statusString = intent.getStringExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns false for null, so a live item without an address shows empty info. It also returns
     * false for the last failed address. For example, after an UNREACHABLE error on address X, a
     * second request for X skips the fetch.
     */
    private boolean isNewPageUrl(String url) {
        return (url != null && !url.equals(lastBadPageUrl));
    }

    /**
     * Ends the track-info lookup: the task and the item it was for are dropped.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * The track info dialog opens scrolled to the top. onPrepareDialog applies the offset.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * May be called from task callbacks. The dialog and field updates are posted to the UI
     * handler, and the lookup ends at once.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        resetTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is closed before the result dialog opens.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Compared by reference with TrackInfo2.empty(), which onPrepareDialog passes
                    // when it skips a fetch.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {

                        // default to using whatever title was in the link: the title and the
                        // description only
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {

                        // append the title from track info
                        String line = System.getProperty("line.separator");

                        // When a song title is reported it goes under item.title after two platform
                        // line separators, e.g. "Name\n\nSong" on Unix-like systems. Otherwise
                        // only item.title is used.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0? item.title + line + line + trackInfo.getSongTitle() : item.title;

                        // An online value of 0 selects the offline text, and any other value
                        // selects online. Listener counts and bitrate are placed into their format
                        // strings in the order given here.
                        trackInfoShoutcast = "" +
                                getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + line +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate)
                                ;
                    }
                    // Live-stream info never has artist, album or year. Clearing them makes
                    // updateTrackInfoViews hide those sections instead of showing values from an
                    // earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoViews();
                    resetTrackInfoScroll();
                    // showingTrackInfo is set before showDialog, so onPrepareDialog refills the
                    // views.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk, the cache settings and
     * the player state, on a background thread. activity must be set before execute, because the
     * task reads the activity's playlist and services directly. The result tells onPostExecute
     * whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio485599 activity;

        @Override
        protected void onCancelled() {}

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // With caching off, every record marked cached is cleared even when its file
                // still exists.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // get current item
                    boolean playerIsActive = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // When the player is on another list, playerIsActive is false. Every PLAYING
                    // or STREAMING record below is then set to STOPPED, and no status is taken
                    // from the player.
                    AudioItem current = playerIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // iterate through playlist items
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel ends the loop between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.isSameTrack(current);

                            // Only items with a loaded cache record are reconciled.
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A cached record whose file is gone, or whose caching is switched
                                // off, is cleared. A DOWNLOADED record is promoted to cached when
                                // its file is present and caching is on, and reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // no corresponding file still available on disk
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        // no corresponding file still available on disk
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // restart queued downloads
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only when auto download is on, and only
                                // for cacheable, non-live items.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playerIsActive || !currentItem)) {
                                    // left playing or streaming after service restart
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // For the playing item the record then takes the player's state:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // otherwise whatever was set above.
                            if (playerIsActive && currentItem) {
                                // update the player status for the current item
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    activity.cacheService.setStatus(uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }

                    }
                } else {

                    // check only for deleted files and changed preload preference
                    int count = activity.playlist.size();
                    // Without a service only the file and setting checks run, and player states
                    // are left as they are.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // no corresponding file still available on disk
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        // no corresponding file still available on disk
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask returns Object.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task changes nothing on screen. Otherwise the rows are redrawn only if a
            // record changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.peldador.kicauburungkutilangribut.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Follows the player's broadcasts, but only while the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // ignore events if we started someone else's playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.peldador.kicauburungkutilangribut.broadcast.STATE_CHANGED".equals(action)) {

                // update the current track's button states
                String stateName = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.STATE");
                intent.getIntExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, the pause button and a position of zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing redraws the full controls, which also restarts the one-second
                    // updater.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    // Stopped sets the position to zero and clears the title to "", unless
                    // no_track is showing.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio485599.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // signal the change
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.peldador.kicauburungkutilangribut.broadcast.POSITION_CHANGED".equals(action)) {

                // update the seek bar
                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    int position = intent.getIntExtra("com.peldador.kicauburungkutilangribut.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.peldador.kicauburungkutilangribut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // handle display of the now playing text by the service
                String nowPlayingText = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A real title that arrives while the player is stopped
                // is replaced by "", unless no_track is showing. For example, when stopped with
                // statusText "Song" and new text "Song 2", the result is "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.peldador.kicauburungkutilangribut.broadcast.TRACK_CHANGED".equals(action)) {

                // reserved

            } else if ("com.peldador.kicauburungkutilangribut.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. A missing message changes nothing.
                String message = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

}
