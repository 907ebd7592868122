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
 * Runs each intent to completion, one at a time, on a worker thread. The status is mirrored into
 * shared preferences so the static getters can read it from other components without binding.
 */
public class Audio485612_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.action.LOAD"; 
	public static final String ACTION_EXPAND = "com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.action.EXPAND"; 
	public static final String ACTION_SAVE = "com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = "com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.broadcast.ERROR";
	
    private static final String EXTRA_FILENAME = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME"; 
    private static final String EXTRA_FILES_RES_ID = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILES_RES_ID"; 
    private static final String EXTRA_TITLES_RES_ID = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TITLES_RES_ID"; 
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.MAX_AGE_MILLISECS";   

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000.
     */
    public static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS; // millisecs, seconds, minutes, hours; 24 hours;  

    private static final String PREFS_NAME = "com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile Playlist.PlaylistLoader storage;
    
    private volatile boolean cancelled;
    
    private volatile Playlist.PlaylistBuilder builder;
    
    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    // Local Broadcast manager:
    private LocalBroadcastManager broadcastManager;
    
    // no argument constructor:
	public Audio485612_PlaylistManager() {
		super("Audio485612_PlaylistManager");
	}
	
	/**
     * Creates an intent that starts this service to load the playlist stored in the given file,
     * whatever its age. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio485612_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // Zero disables the age check in loadPlaylist. An intent without this extra gets
        // DEFAULT_MAX_AGE instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
	
    /**
     * Loads the playlist from the given file; a maximum age of zero or less accepts a playlist of any age.
     *
     * @param playlistFilename the file to load the playlist from
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeOfPlaylistToLoad) {
    	this.storage = new Playlist.PlaylistLoader();
    	Playlist loadedPlaylist = null;
    	if(this.storage != null) {
    		try {
    			// Age is measured from before the load starts, so time spent loading does not
    			// count toward it.
    			long now = System.currentTimeMillis();
    			this.storage.load(Audio485612_PlaylistManager.this, playlistFilename);
    			if(!this.storage.isCancelled() && !this.storage.hasFailed()) {
    				long ageMillisecs = now - this.storage.timestamp;
    				// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
    				// playlist is STALE and null is returned. A negative age is rejected unless
    				// maxAge is zero or less.
    				if(maxAgeOfPlaylistToLoad <= 0 || 0 <= ageMillisecs && ageMillisecs <= maxAgeOfPlaylistToLoad) {
    					loadedPlaylist = this.storage.getPlaylist(Audio485612_PlaylistManager.this);
			    		setStatus(PlaylistStatus.FRESH); // loaded fresh playlist...
			    		
			    		AudioService.onPlaylistLoaded(loadedPlaylist);
			    	} 
    				else {
			    		setStatus(PlaylistStatus.STALE);
			    	}
    			} 
    			else {
    				// A failure is ERROR_LOADING. On cancel the status is left as the caller set it.
    				// onHandleIntent checks storage.isCancelled() itself.
    				if(this.storage.hasFailed())
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				return loadedPlaylist;
    			}
			} 
    		catch(FileNotFoundException fileNotFoundException) {
    			// This catch must come before IOException, because FileNotFoundException is its
    			// subclass.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return loadedPlaylist;
    }
    

    /** 
     * Reads the last status saved into the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String statusString = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    		// valueOf throws IllegalArgumentException if the stored string is not a current
    		// constant name, e.g. after a constant is renamed.
    		status = PlaylistStatus.valueOf(statusString);
    	}
    	return status;
    }
    
	/**
     * Checks whether the current PlaylistManager status is {@link com.peldador.kicauburungkutilangribut.PlaylistStatus#LOADING}
     * or {@link com.peldador.kicauburungkutilangribut.PlaylistStatus#EXPANDING}.
     *
     * @param context the context
     * @return true if current PlaylistManager status is LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as loading.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	/**
     * Checks whether the current PlaylistManager status is {@link com.peldador.kicauburungkutilangribut.PlaylistStatus#EXPANDING}.
     *
     * @param context the context
     * @return true if current PlaylistManager status is {@link com.peldador.kicauburungkutilangribut.PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

	/**
     * Checks whether the current PlaylistManager status is {@link com.peldador.kicauburungkutilangribut.PlaylistStatus#SAVING}
     * or {@link com.peldador.kicauburungkutilangribut.PlaylistStatus#EXPANDING}.
     *
     * @param context the context
     * @return true if current PlaylistManager status is SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as saving too, since an expansion may end with a save.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	public static String getKeyPrefix() {
		return "com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.";
	}
    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filenameToSaveTo) {
		// A null or empty filename or a null playlist is reported as ERROR_SAVING with an error
		// broadcast; nothing is thrown.
		if(playlistToSave == null || filenameToSaveTo == null || "".equals(filenameToSaveTo)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSaveTo, null);
			return;
		}
		// While the status is SAVING, onDestroy does not cancel the storage, so a save is never
		// cut off by destroy.
		setStatus(PlaylistStatus.SAVING);
		this.storage = new Playlist.PlaylistLoader(playlistToSave);
		if(this.storage == null) {
			return;
		}
		try {
			this.storage.save(Audio485612_PlaylistManager.this, filenameToSaveTo);
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filenameToSaveTo);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		} 
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Reached only after an IOException; success returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filenameToSaveTo, null);		
	}
	
    /**  
     * Sets the current status and saves (commits synchronously) its value into the shared preferences.
     */
    private void setStatus(PlaylistStatus statusToSet) {
    	// The field is set first, so broadcastError reports this status even if the preferences
    	// are unavailable. commit() is synchronous, so getStatus elsewhere sees the value once
    	// this returns.
    	status = statusToSet;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null) {
    			editor.putString(PREFS_KEY_STATUS, statusToSet.name());
    			editor.commit();
    		}
    	}
    } // END-FUNC: setStatus
	
    private void broadcastError(String filename, String playlistIdToExpand) {
		Intent broadcastIntent = new Intent();
		// broadcast the current (error) status together with whatever is known of the playlist
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the error status set just before each call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistIdToExpand != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdToExpand);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
    } // END-FUNC: broadcastError
    
	 /**
     * Returns the Playlist currently held in memory by the PlaylistManager, or
     * null if no playlist is loaded.
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Initialize a local broadcast manager:
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	
    @Override
    public void onDestroy() {
		// cancel a long-running operation (if not saving)...
    	if(status != PlaylistStatus.SAVING) {
    		if(this.storage != null) {
    			if(this.storage.isLoading() || this.storage.isSaving()) {
    				this.storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    		}
    	}
    	if(this.builder != null) {
    		if(this.builder.isPending() || this.builder.isRunning()) {
    			 this.builder.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// Set before validation, so isLoading is true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcast status...
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// if cancelled meanwhile, set cancelled status, ...
				if(cancelled || storage != null && storage.isCancelled() || builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// broadcast status...
					broadcastError(filename, null);
					return;
				}
				// else do something with this playlist...
				if(loadedPlaylist != null) {
					// Broadcast a Playlist Loaded event
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success; a failed or stale load keeps the previous
					// playlist.
					currentPlaylist = loadedPlaylist; // replace / make available!
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					// broadcast message(s)
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} // END-IF: ACTION_LOAD
			
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the target
				// mid-expansion.
				final Playlist playlistToExpand = currentPlaylist;
				if(playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistIdToExpand = playlistToExpand.id;
				final Playlist expandedPlaylist;
				final int filesResId, titlesResId, descriptionsResId, trackTypesResId; 
					     // All four ids must be supplied: getStringArray throws
					     // Resources.NotFoundException for the default 0.
					     filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					   titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				   trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the save. A null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(expandedPlaylistFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast status...
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else {
					final Resources assetsResources = getResources(); // from ContextWrapper
					if(assetsResources == null) {
						expandedPlaylist = null;
					}
					else {
						builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
						if(builder != null) {
							String[] files = assetsResources.getStringArray(filesResId);
							String[] titles = assetsResources.getStringArray(titlesResId);
							String[] descriptions = assetsResources.getStringArray(descriptionsResId);
							String[] trackTypes = assetsResources.getStringArray(trackTypesResId);
							// Works on a local reference, because the volatile field could be
							// reassigned.
							Playlist.PlaylistBuilder playlistBuilder = builder;
							playlistBuilder.author = playlistToExpand.author;
							playlistBuilder.version = playlistToExpand.version;
							playlistBuilder.description = playlistToExpand.description;
							playlistBuilder.category = playlistToExpand.category;
							expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
						else {
							expandedPlaylist = null;
						}
					}
				}
				// A cancel during the build discards the result even if build() returned a
				// playlist.
				if(builder != null &&  builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast status... abort...
					broadcastError(null, playlistIdToExpand);
					return;
				}	
				if(expandedPlaylist != null) {
					// Playlist was expanded successfully...
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcast a Playlist Expanded event
					if(expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// see the expanded playlist.
						currentPlaylist = expandedPlaylist; // replace old one...
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, expandedPlaylistFilename);
					}
				}	
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast status... abort...
					broadcastError(null, playlistIdToExpand);
				}
			} // END-IF: ACTION_EXPAND
			
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if(ACTION_CANCEL.equals(action)) {
				// handled in outer onStartCommand method (called first)...
			}
		}		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				// Never reset. A new service instance starts with cancelled false.
				cancelled = true;
				if(this.storage != null) {
					this.storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(this.builder != null) {
					this.builder.cancel();
				}
				// Ending the service triggers onDestroy, which cancels the storage and builder
				// again unless saving.
				stopSelf(); // stop this service instance (onDestroy)
			}
		}
		// The super call queues every intent, including cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	} // END-FUNC: onStartCommand
	
}
