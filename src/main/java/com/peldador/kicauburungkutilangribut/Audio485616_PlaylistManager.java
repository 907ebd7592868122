/*
 * An IntentService that, on its worker thread and one intent at a time, loads a playlist from a
 * file, expands the current playlist with tracks listed in string-array resources, and saves
 * playlists. onStartCommand catches cancel intents on the calling thread and marks the active
 * loader and builder cancelled, so the worker's later checks drop the job. Each step records a
 * PlaylistStatus through setStatus into shared preferences, which the static helpers such as
 * isLoading read back for other components. Results go out as local broadcasts. The static
 * currentPlaylist is the base for expand and save, so a load or setCurrentPlaylist must come
 * before them.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to load, expand and save Playlists on a background thread. When expansion is 
 * complete the play list can be optionally saved. A playlist loaded from a file can be 
 * rejected if it is older than a maximum age. Loaded playlists are handed to the AudioService.
 */
public class Audio485616_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, so receivers can build or match the
     * private broadcast names from it.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String ACTION_PREFIX = "com.peldador.kicauburungkutilangribut.Audio485616.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.peldador.kicauburungkutilangribut.PlaylistManager.";

    /**
     * Names the preferences file that holds the single SP_STATUS entry, written by setStatus and
     * read by readStatus.
     */
    private static final String PREFS_KEY = "com.peldador.kicauburungkutilangribut.Audio485616.PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * These broadcast names are private, so receivers have to rebuild them from getActionPrefix
     * plus the suffix.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, replaced on each call; cancel and destroy act
     * on whichever one is current.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and never cleared, so on this instance later loads and expands
     * also end as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /** The most recently loaded or expanded play list */
    private static Playlist currentPlaylist;

    public Audio485616_PlaylistManager() {
        super("Audio485616_PlaylistManager");
    }

    /**
     * Convenience method to create an Intent for loading a play list without an age limit.
     * @param ctx
     * @param filename
     * @return An Intent that can be used to start a service to load a play list.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
        // used when the extra is absent.
        Intent intent = new Intent(Audio485616_PlaylistManager.ACTION_LOAD, null, ctx, Audio485616_PlaylistManager.class);
        intent.putExtra(Audio485616_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio485616_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet, for example before the service has first
     * run.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SP_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a
            // PlaylistStatus name.
            status = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the current play list.
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand can end in a save.
     */
    static boolean isLoading(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set before any
        // intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled; otherwise an active load or save is.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.storage != null) {
                if (this.storage.isLoading() || this.storage.isSaving()) {
                    this.storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // The builder is cancelled only if it has not finished, so a completed expansion is left
        // as it is.
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, a file older than one day is rejected as STALE.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            // A null or empty filename skips the load entirely and reports ERROR_LOADING with no
            // filename extra.
            if (filename != null && ! "".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Checked after the load returns, so a playlist that loaded successfully is still
            // dropped, and FRESH is overwritten with CANCELLED_LOADING, if a cancel arrived
            // meanwhile.
            if (this.cancelled || 
               (this.storage != null && this.storage.isCancelled()) || 
               (this.expander != null && this.expander.isCancelled())
            ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                Intent bcast = new Intent();
                bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                bcast.putExtra(EXTRA_STATUS, this.status.name());
                bcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(bcast);

            }
            else {
                if (playlist != null) {
                    Intent bcast = new Intent();
                    bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on a successful load; a failed load keeps
                    // the previous one.
                    currentPlaylist = playlist;
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    bcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                    this.broadcastManager.sendBroadcast(bcast);
                }
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Fail right away if there isn't already a Playlist that we can
            // modify.
            Playlist basePlaylist = currentPlaylist;
            // Kept so that error broadcasts after building can still name the playlist being
            // expanded.
            String currentPlaylistID = null;
            if (basePlaylist != null) {
                currentPlaylistID = basePlaylist.id;
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist newPlaylist = null;
            // Each id must name a string array for getStringArray below; an absent extra gives 0,
            // which is not a valid resource id.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            boolean savePlaylist = false;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so saving can be requested; savePlaylist then
            // rejects the null name with ERROR_SAVING.
            if (! "".equals(filename)) {
                savePlaylist = intent
                    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // A cancel that arrived before building stops here, so no builder is created.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            }
            else if (basePlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The builder starts from the base playlist's id and title, and below copies
                    // its description, category, author and version.
                    this.expander = new Playlist.PlaylistBuilder(basePlaylist.id,
                        basePlaylist.name);
                    if (expander != null) {
                        String[] locations = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(
                            descriptionsResId);
                        String[] trackTypes = res
                            .getStringArray(trackTypesResId);
                        this.expander.description = basePlaylist.description;
                        this.expander.category = basePlaylist.category;
                        this.expander.author = basePlaylist.author;
                        this.expander.version = basePlaylist.version;

                        // The builder was created with the base id, so listeners receive the same
                        // EXTRA_PLAYLIST_ID before and after expansion.
                        newPlaylist = this.expander.addTracks(locations, titles, descriptions,
                            trackTypes).build();
                    }
                }
            }
            // A cancel during building shows up only after addTracks and build return, and the
            // result is then discarded.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistID);
                return;
            }

            // Order: status EXPANDED, AudioService notified, currentPlaylist replaced, broadcast
            // sent, then an optional save that moves status on to SAVING and then SAVED or
            // ERROR_SAVING.
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent bcast = new Intent();
                    bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    bcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                    this.broadcastManager.sendBroadcast(bcast);
                }
                if (savePlaylist) {
                    savePlaylist(newPlaylist, filename);
                }
            }
            else {
                // Reached when getResources returned null and no playlist was built.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistID);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; if there is none, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
            return;
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel has to act here, because the
     * worker handles intents in turn and a queued cancel would only run after the job it was meant
     * to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        String action = intent.getAction();

        if (! ACTION_CANCEL.equals(action)) {
            return super.onStartCommand(intent, flags, startId);
        }

        this.cancelled = true;
        if (this.storage != null)
                this.storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (this.expander != null)
            this.expander.cancel();
        // super is still called afterwards, so the cancel intent is queued too and onHandleIntent
        // ignores it.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Attempt to load a play list from a file. Returns null if the file is not found, can't be 
     * read, or is older than maxAgeMillisecs (when maxAgeMillisecs is greater than 0).
     * @param filename
     * @param maxAgeMillisecs
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        long age = 0;
        // Each load gets a fresh loader, so a cancel or destroy reaches the load that is running
        // now.
        this.storage = new Playlist.PlaylistLoader();
        if (this.storage != null) {
            try {
                // The time is taken before loading. For example, with a file timestamp 2000 ms
                // before t and a max age of 1000, age is 2000, which is greater than 1000, so the
                // result is STALE.
                long t = System.currentTimeMillis();
                this.storage.load(this, filename);
                // Cancelled or failed loads return null; only a failure sets a status.
                if (this.storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.storage.isCancelled() || this.storage.hasFailed()) return playlist;
                age = t - this.storage.timestamp;
                if (maxAgeMillisecs > 0) {
                    // A negative age, meaning the timestamp is later than now, is also treated as
                    // stale.
                    if ((age < 0) || (age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // AudioService receives the playlist here, before onHandleIntent checks for
                // cancellation or broadcasts.
                playlist = this.storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Write the given Playlist's data to a file.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again because the expand path arrives here with status EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Replacing storage means that a later cancel or destroy targets this save.
        this.storage = new Playlist.PlaylistLoader(playlist);
        if (this.storage != null) {
            try {
                this.storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bcast = new Intent();
                bcast.setAction(BROADCAST_PLAYLIST_SAVED);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(bcast);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /** This is the only place where the status field should be set. It creates a Shared 
     * Preferences key-value pair so that other components can know what this class is doing and 
     * if it was successful.  */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so if the preferences or editor are null only the in-memory
        // status changes. commit writes synchronously, so readStatus sees the new value as soon as
        // this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(SP_STATUS, status.name());
        editor.commit();
    }

    /**
     * EXTRA_STATUS comes from the current field, so callers set the failure status before calling.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcastManager.sendBroadcast(bcast);
    }
}
