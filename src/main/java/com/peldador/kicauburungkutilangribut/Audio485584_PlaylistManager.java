/*
 * Runs playlist Load, Expand and Save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each handler records its progress through
 * setStatus, which keeps the status both in a volatile field and in SharedPreferences, so the
 * static readStatus, isLoading, isExpanding and isSaving helpers can query it from any Context. A
 * successful Load or Expand replaces the static currentPlaylist. Expand and Save both work on
 * whatever currentPlaylist holds, so a Load or a setCurrentPlaylist call must come first. A Cancel
 * intent is caught in onStartCommand on the main thread, where it flags the running loader and
 * builder and stops the service.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link Audio485584_PlaylistManager} is an {@link IntentService} subclass for managing
 * asynchronous tasks on Playlists. The Service handles the following actions:
 * <ul>
 * <li>{@link #ACTION_LOAD} - load the specified Playlist</li>
 * <li>{@link #ACTION_EXPAND} - expand the specified sparse Playlist to a
 * full-detailed Playlist and make it the reigning Playlist</li>
 * <li>{@link #ACTION_SAVE} - save the specified Playlist</li>
 * <li>{@link #ACTION_CANCEL} - cancel the currently executing Load or Expand
 * Action, if any. The Service will stop itself.
 * </ul>
 */
public class Audio485584_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share ACTION_PREFIX, while extra keys use the separate
     * EXTRA_PREFIX; senders and receivers must use these full strings.
     */
    private static final String ACTION_PREFIX = "com.peldador.kicauburungkutilangribut.Audio485584.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.peldador.kicauburungkutilangribut.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX +"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX +"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX +"action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX +"broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX +"extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +"extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +"extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +"extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +"extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread but marked CANCELLED from the main thread in onStartCommand and
     * onDestroy; volatile makes those cross-thread writes visible. The same field holds the loader
     * for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Set only by a Cancel intent and never reset within a service instance, so any Load or Expand
     * handled afterwards by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it to explain a failure.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The playlist that is the object of the last Load or Expand operation.
    private static Playlist currentPlaylist;
    /**
     * One preferences file shared by setStatus and readStatus, holding the status as the enum
     * constant's name under STATUS_PREFERENCE.
     */
    private static final String PREFERENCES_NAME = "com.peldador.kicauburungkutilangribut.Audio485584.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio485584_PlaylistManager() {
        super("Audio485584_PlaylistManager");
    }

    /**
     * Builds an explicit Load intent aimed at this service. The max-age extra is always put here,
     * so onHandleIntent's one-day default is not used for intents built by this method.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,null, context,Audio485584_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        // 1000*60*60*24 = 86,400,000, which fits in an int before it is widened to long.
        final long MILLISECS_IN_DAY = 1000*60*60*24;
        // A maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,(0*MILLISECS_IN_DAY));
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an IO error. Only a
     * cancel leaves the status as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename,long maxAgeMillis) {
        Playlist playlistData = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled while load() is still running.
        playlistStorage = new Playlist.PlaylistLoader();
        if(playlistStorage == null)
            return playlistData;
        try {
            // Taken before load() so the file's timestamp is compared with the moment the load
            // started.
            long now = System.currentTimeMillis();
            playlistStorage.load(this,filename);
            // Don't build the playlist data if the operation was cancelled or failed
            if(playlistStorage.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if(playlistStorage.isCancelled() || playlistStorage.hasFailed())
                return playlistData;
            // Example: with maxAgeMillis 86,400,000 and a timestamp two days old, ageMillis is
            // 172,800,000, which exceeds the limit, so the status becomes STALE and null is
            // returned; a timestamp later than now gives a negative age and is also stale.
            long ageMillis = now - playlistStorage.timestamp;
            if(maxAgeMillis > 0)
                if(ageMillis < 0 || ageMillis > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return playlistData;
                }
            // Only this path sets FRESH and notifies AudioService; currentPlaylist is not touched
            // here but in onHandleIntent.
            playlistData = playlistStorage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlistData);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlistData;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Works from any Context, even when the service is not running, because it reads the persisted
     * value; with nothing stored it returns UNKNOWN. A stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get the last stored status from preferences
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,MODE_PRIVATE);
        if (preferences != null)
            if (preferences.contains(STATUS_PREFERENCE))
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE,PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus theStatus = readStatus(context);
        return theStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an Expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus theStatus = readStatus(context);
        return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus theStatus = readStatus(context);
        return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so every broadcast below can
        // rely on broadcastManager being set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

 	/**
 	 * Runs when the service stops, including after the stopSelf in onStartCommand. A loader still
 	 * loading or saving is marked CANCELLED unless the status field is SAVING, and a running or
 	 * pending builder is cancelled so a worker-thread job can stop early.
 	 */
 	@Override
    public void onDestroy() {
        // A save in progress is not cancelled
        if(status != PlaylistStatus.SAVING)
            if(playlistStorage != null)
                if(playlistStorage.isLoading() || playlistStorage.isSaving())
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(expander != null)
            if(expander.isRunning() || expander.isPending())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename is checked, so isLoading already reports true
                // while this intent is being handled.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the Load with ERROR_LOADING; a null name is simply
                // left out of the error broadcast.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                // On a cancel, loadPlaylist returns null without changing the LOADING status, so
                // the cancel check below must run before the null check; otherwise a NOT_LOADED
                // broadcast would carry LOADING as its reason.
                Playlist playlist = loadPlaylist(filename,maxAgeMillis);
                // The 'playlist' may be null, which indicates an error. Report the bad news.

                // If the Load or an Expand was cancelled, report the cancellation
                // instead of the Load result
                if(cancelled || (playlistStorage != null && playlistStorage.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }

				if(playlist != null) {
                    if(playlist != null) {
                        // Announce end of Load operation and status (Playlist is ready)
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist sees the newly loaded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
				} else {
					// Announce failure to load the Playlist and explain why
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status holds the reason: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS,status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME,filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
            } else if (ACTION_EXPAND.equals(action)) {
                // The sparse input is whatever currentPlaylist holds; when nothing has been loaded
                // or set, the Expand ends with ERROR_EXPANDING and an error broadcast without a
                // filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sparsePlaylist = currentPlaylist;
                if(sparsePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                // Saved up front so the cancel and error broadcasts below can still name the
                // playlist that was being expanded.
                String savedId = sparsePlaylist.id;
                // A missing extra yields 0, which getStringArray cannot resolve; it throws
                // Resources.NotFoundException, so all four array ids must be supplied.
                final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs SAVE_AFTER_EXPANDING true and a filename other than "". A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                Playlist playlist = null;

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,sparsePlaylist.id);
                    return;
                } else if (sparsePlaylist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // Stored in the field so a Cancel arriving on the main thread can reach
                        // the builder mid-build; the id and name come from the sparse playlist.
                        expander = new Playlist.PlaylistBuilder(sparsePlaylist.id,sparsePlaylist.name);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the sparse playlist's id, name,
                            // description, category, author and version.
                            expander.category = sparsePlaylist.category;
                            expander.description = sparsePlaylist.description;
                            expander.author = sparsePlaylist.author;
                            expander.version = sparsePlaylist.version;
                            // The four arrays are handed to the builder together, and build()
                            // produces the full playlist.
                            playlist = expander.addTracks(files,titles,descriptions,trackTypes).build();
                        }
                    }
                }

                // The builder's cancel flag is checked first, so a build interrupted by Cancel
                // reports CANCELLED_EXPANDING even if build() returned a playlist.
                if((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,savedId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, before currentPlaylist switches
                    // to it.
                    AudioService.onPlaylistExpanded(playlist);
                    // Announce end of Expand operation, displacement of reigning Playlist
					// and new status (Playlist is ready)
                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the sparse one before the broadcast, so
                        // receivers that ask for the current playlist get the full one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs in this same intent, so the status moves on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if(doSave)
                        savePlaylist(playlist,filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,savedId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when the intent is handled, not when it was
                // sent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before IntentService queues it, which
     * lets Cancel reach a job already running on the worker thread. The Cancel intent is still
     * passed to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        if(intent != null)
            if(ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(playlistStorage != null)
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // Asks the system to stop the service, which leads to onDestroy and its
                // cancellation of any unfinished loader or builder.
                stopSelf();
            }
        return super.onStartCommand(intent,flags,startId);
    }

    private void savePlaylist(Playlist playlist,String filename) {
        // A null playlist or a null or empty filename ends the save with ERROR_SAVING and an error
        // broadcast.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This wrapper replaces any loader left in playlistStorage by an earlier Load; because the
        // status is SAVING, onDestroy leaves it running.
        playlistStorage = new Playlist.PlaylistLoader(playlist);
        if(playlistStorage == null)
            return;
        try {
            playlistStorage.save(this,filename);
            // SAVED is persisted before the broadcast, so a receiver that calls readStatus sees
            // the finished state.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /*
      Record the status in memory and in SharedPreferences
    */
    private void setStatus(PlaylistStatus newStatus) {
        // commit() writes synchronously on the calling thread, so a readStatus made after any
        // later broadcast already sees the new status.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                // Update status stored in SharedPreferences
                editor.putString(STATUS_PREFERENCE,newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS, which carries the current status name; the
     * filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String attemptedFilename,String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        if(attemptedFilename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME,attemptedFilename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
