package com.peldador.kicauburungkutilangribut;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.peldador.kicauburungkutilangribut.Playlist.PlaylistBuilder;
import com.peldador.kicauburungkutilangribut.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.peldador.kicauburungkutilangribut.PlaylistStatus.CANCELLED_EXPANDING;
import static com.peldador.kicauburungkutilangribut.PlaylistStatus.CANCELLED_LOADING;
import static com.peldador.kicauburungkutilangribut.PlaylistStatus.ERROR_EXPANDING;
import static com.peldador.kicauburungkutilangribut.PlaylistStatus.ERROR_LOADING;
import static com.peldador.kicauburungkutilangribut.PlaylistStatus.ERROR_SAVING;
import static com.peldador.kicauburungkutilangribut.PlaylistStatus.EXPANDED;
import static com.peldador.kicauburungkutilangribut.PlaylistStatus.EXPANDING;
import static com.peldador.kicauburungkutilangribut.PlaylistStatus.LOADING;
import static com.peldador.kicauburungkutilangribut.PlaylistStatus.NOT_FOUND;
import static com.peldador.kicauburungkutilangribut.PlaylistStatus.SAVED;
import static com.peldador.kicauburungkutilangribut.PlaylistStatus.SAVING;
import static com.peldador.kicauburungkutilangribut.PlaylistStatus.UNKNOWN;

/**
 * An {@link IntentService} subclass for handling asynchronous requests to load a playlist
 * from local storage, expand it into a list of audio items built from resource arrays, and
 * save it back to local storage. Progress is reported through local broadcasts and a status
 * stored in shared preferences.
 */
public class Audio485604_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile PlaylistLoader loader;
    /** These are broadcast by this Service for each Playlist operation. */
    public static class Broadcast {
        /**
         * Built from getActionPrefix(), so changing that prefix renames every broadcast action as
         * well as every service action.
         */
        private static final String ACTION = Audio485604_PlaylistManager.getActionPrefix() + "broadcast.";
        public static final String PLAYLIST_LOADED = ACTION + "PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = ACTION + "PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = ACTION + "PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = ACTION + "PLAYLIST_SAVED";
        public static final String ERROR = ACTION + "ERROR";
    }

    /** Service actions. */
    private static final String ACTION = Audio485604_PlaylistManager.getActionPrefix() + "action.";
    public static final String ACTION_LOAD = ACTION + "LOAD";
    public static final String ACTION_EXPAND = ACTION + "EXPAND";
    public static final String ACTION_SAVE = ACTION + "SAVE";
    public static final String ACTION_CANCEL = ACTION + "CANCEL";

    /** Inbound intent extra params. */
    public static final String EXTRA_FILENAME = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra." +
            "FILENAME";
    /**
     * When this extra is absent, onHandleIntent uses 86400000 ms (24 hours). createLoadIntent
     * sends 0, which turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra." +
            "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra." +
            "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra." +
            "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra." +
            "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra." +
            "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra." +
            "SAVE_AFTER_EXPANDING";

    /** Outbound intent extra params. */
    public static final String EXTRA_PLAYLIST_ID = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra." +
            "PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra." +
            "STATUS";

    /** Service status preferences file key. */
    private static final String PREFS = "com.peldador.kicauburungkutilangribut.Audio485604.PlaylistManager";

    /** Service status shared preference key. */
    public static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * A cached copy of the last value passed to updateStatus. broadcastError and the not-loaded
     * broadcast report it, so set it before calling them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile for the same reason as loader: onStartCommand and onDestroy cancel it from the main
     * thread.
     */
    private volatile PlaylistBuilder expander;

    /** The current Playlist. */
    private static Playlist currentPlaylist;
    /** Set to true to cancel whatever we're doing. */
    private volatile boolean cancelled;


    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public Audio485604_PlaylistManager() {
        super("Audio485604_PlaylistManager");
    }

    /**
     * Service action for loading audio items from local storage.
     * @param context Launch Context
     * @param fileName Local-storage file to load
     * @return Launch Intent
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio485604_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A zero maximum age disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the Playlist from local storage.
     *
     * <p>This method must not be called on the main thread.
     *
     * @param maxAgeMilliseconds If a positive value is supplied, the stored version is only
     *        used if it is younger than this number of milliseconds; otherwise the status
     *        is set to STALE and null is returned.
     * @param fileName The local-storage file name to load
     * @return The loaded Playlist, or null if one could not be loaded
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {

        Playlist playlist = null;
        // Create a PlaylistLoader instance.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long currentTimeMs = System.currentTimeMillis();

                // Load a Playlist object via the Loader.
                loader.load(this, fileName);

                // If loading was cancelled or failed, stop processing.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A failed read is ERROR_LOADING. A cancel returns without setting a status,
                    // so the caller's LOADING value is left in place.
                    if (loader.hasFailed()) updateStatus(ERROR_LOADING);
                    return playlist;
                }
                // If the maximum age is a non-zero positive value, check whether the cache is too old.
                long timestampMs = loader.timestamp;
                long ageMs = currentTimeMs - timestampMs;
                // A negative age means the stored timestamp is later than now, and it counts as
                // stale. Example: a 86400000 ms limit and a file written 90000000 ms ago give
                // STALE.
                if (maxAgeMilliseconds > 0L && (ageMs < 0L || ageMs > maxAgeMilliseconds)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Build the AudioItem list.
                playlist = loader.getPlaylist(this);
                // FRESH is stored before AudioService is notified.
                updateStatus(PlaylistStatus.FRESH);

                // Notify the AudioService of the loaded playlist.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to stay
                // above the general one.
                updateStatus(NOT_FOUND);
            } catch (IOException e) {
                // Log any file read exceptions.
                e.printStackTrace();
                updateStatus(ERROR_LOADING);
            }
        }
        // Null for every outcome except a fresh, successful load.
        return playlist;
    }

    /**
     * Retrieve the last recorded status. May be called from anywhere.
     * @param context Calling Context
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus storedStatus = UNKNOWN;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // Enum valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                storedStatus = PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, UNKNOWN.name()));
            }
        }
        return storedStatus;
    }

    /**
     * Action prefix. May be called from anywhere.
     */
    public static String getActionPrefix() {
        return "com.peldador.kicauburungkutilangribut.Audio485604.PlaylistManager.";
    }

    /**
     * Set the current Playlist. May be called from any thread.
     * @param newPlaylist A Playlist instance
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        // The field is static, so it outlives each service instance. Later EXPAND and SAVE
        // requests read it.
        currentPlaylist = newPlaylist;
    }

    /**
     * Save the given Playlist.
     *
     * @param playlist The Playlist to be saved.
     * @param fileName The name of the file to which the Playlist should be saved.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, skips straight to ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            updateStatus(SAVING);
            // Replacing loader lets a cancel request or onDestroy reach the save in progress.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                // SAVED is persisted before the broadcast, so a receiver that calls readStatus
                // sees it.
                updateStatus(SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Broadcast.PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                // Log any file write exceptions.
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after an IOException while writing.
        updateStatus(ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Write the status to the service status file and update the cached status.
     *
     * @param theStatus  The current status.
     */
    private void updateStatus(PlaylistStatus theStatus) {
        // The cached value changes first, so it is current even if the preference write does not
        // happen.
        status = theStatus;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, theStatus.name());
                // commit() writes synchronously, so the status is on disk before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast on error.
     * @param fileName File name (optional)
     * @param playlistId Playlist ID (optional)
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Broadcast.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller runs updateStatus just before this, so the extra holds the reason for the
        // error.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is a playlist being expanded?
     * @param context Calling Context
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // This reads the persisted status. A value written before the process ended is still
        // reported here.
        return status == EXPANDING;
    }

    /**
     * Is a playlist being loaded or expanded?
     * @param context Calling Context
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return status == LOADING || status == EXPANDING;
    }

    /**
     * Is a playlist being saved or expanded?
     * @param context Calling Context
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving as well, because an expand can finish with a save.
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Instantiate the LocalBroadcastManager instance for this Service.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel any operation still in progress.
     */
    @Override
    public void onDestroy() {
        // Cancel any load in progress unless the playlist is being saved.
        if (status != SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set the status to LOADING.
                updateStatus(LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Any cancellation flag takes precedence over the load result, even when a
                    // playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Broadcast that loading finished.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Broadcast.PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers can fetch
                            // it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast that loading failed.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded, for example NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Set the status to EXPANDING.
                updateStatus(EXPANDING);
                Playlist broadcastPlaylist = null;
                // A snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
                // the source part way through.
                final Playlist expandablePlaylist = currentPlaylist;
                String playlistId = null;
                if (expandablePlaylist != null) {
                    playlistId = expandablePlaylist.id;
                } else {
                    updateStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // Get the resource ids of the item arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null file name still passes this test. savePlaylist then rejects it and
                // reports ERROR_SAVING.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel that arrived earlier stops the expansion before any resources are read.
                if (cancelled) {
                    updateStatus(CANCELLED_EXPANDING);
                    broadcastError(null, expandablePlaylist.id);
                    return;
                } else if (expandablePlaylist != null) {

                    Resources resources = getResources();
                    if (resources != null) {

                        // Assigned before building, so a cancel from onStartCommand can reach this
                        // builder.
                        expander = new PlaylistBuilder(expandablePlaylist.id, expandablePlaylist.name);
                        if (expander != null) {

                            // Build the audio item list from the resource string arrays.
                            String[] audioFiles = resources.getStringArray(filesResId);
                            String[] audioTitles = resources.getStringArray(titlesResId);
                            String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                            String[] audioTrackTypes = resources.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the source playlist's metadata.
                            expander.description = expandablePlaylist.description;
                            expander.category = expandablePlaylist.category;
                            expander.version = expandablePlaylist.version;
                            expander.author = expandablePlaylist.author;

                            expandedPlaylist = expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
                        }
                    }
                }

                // Cancellation takes precedence over a playlist that was built.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    updateStatus(EXPANDED);

                    // Notify the AudioService.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast that expanding finished.
                    broadcastPlaylist = expandedPlaylist;
                    if (broadcastPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = broadcastPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, broadcastPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // Runs on the same worker thread. The status moves from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(broadcastPlaylist, fileName);
                    }
                } else {
                    updateStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in the onStartCommand() method.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. This lets a
            // cancel take effect while the worker is busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {

                // Never reset, so every later request on this instance is reported as cancelled.
                cancelled = true;

                // Cancel loading/saving.
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                // Cancel expanding.
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the Service.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
