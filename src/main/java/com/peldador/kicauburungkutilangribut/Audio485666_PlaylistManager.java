/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time. It
 * records progress as a status kept both in a field and in private SharedPreferences, and reports
 * results through local broadcasts. A load intent reads a file through a PlaylistLoader, checks
 * its age, stores the playlist in a static field and notifies AudioService. An expand intent
 * builds a new playlist from four string-array resources on top of that stored playlist and may
 * then save it, while a save intent writes the stored playlist to a file. A cancel intent is acted
 * on in onStartCommand before it is queued, by flagging the running loader and expander.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio485666_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = "com.peldador.kicauburungkutilangribut.Audio485666.PlaylistManager.";
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "action.";
	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
	/**
	 * Extra keys use a different prefix from actions and broadcasts, so senders and receivers must
	 * use these constants rather than build the keys themselves.
	 */
	private static final String EXTRA_PREFIX = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String SHARED_PREFERENCES_NAME = "com.peldador.kicauburungkutilangribut.Audio485666.PlaylistManager";
	private static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. The field feeds the EXTRA_STATUS of broadcasts, and the persisted
	 * copy serves the static queries.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance between intents; the expand and save
	 * actions read it as their source.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, so after a cancel every later load or expand intent handled by the
	 * same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio485666_PlaylistManager() {
		super(Audio485666_PlaylistManager.class.getSimpleName());
	}

	/*
	Creates an intent that loads the given playlist file without checking its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check, because loadPlaylist compares ages only when the
		// limit is above 0. Without this extra, onHandleIntent falls back to one day.
		Intent result = new Intent(ACTION_LOAD, null, context, Audio485666_PlaylistManager.class);
		result.putExtra(Audio485666_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Audio485666_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null on every outcome but a fresh load: stale, failed, cancelled, not found or IO
	 * error. Each of these except cancellation sets a matching status; a cancelled load leaves the
	 * status for the caller to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load so the file's age is measured from when loading began.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Files older than the maximum age (if one is given) are not read
					long filetimeMillisecs = nowMillisecs - loader.timestamp;
					if (maxAgeMillisecs > 0 && (filetimeMillisecs < 0 || filetimeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist before the caller sends its LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf works because setStatus only ever
	 * stores enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(SHARED_PREFERENCES_STATUS_KEY)) {
				result = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and falls through to
	 * ERROR_SAVING with an error broadcast, as does an IOException. Only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus called from another component sees
				// the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is taken from the current field, so callers must call setStatus before this to
	 * report the right reason.
	 */
	private void broadcastError(String filenameOrNull, String playlistIdOrNull) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filenameOrNull != null) {
			intent.putExtra(EXTRA_FILENAME, filenameOrNull);
		}
		if (playlistIdOrNull != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdOrNull);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// EXPANDING counts as both loading and saving in the two checks below.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path depends on this manager, so intents must not be handled before
		// onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// Signal loader to stop
		if (status != PlaylistStatus.SAVING && loader != null) {
			// The loader is not cancelled while the status is SAVING, so a save in progress is
			// left to finish.
			if (loader.isLoading() || loader.isSaving()) {
				// The state is set directly, the same way onStartCommand cancels the loader.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Signal expander to stop
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String actionOrNull = intent.getAction();
			if (ACTION_LOAD.equals(actionOrNull)) {
				// LOADING is stored before the filename is checked, so isLoading briefly reports
				// true even for an intent that fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filenameOrNullOrEmpty;
				{
					filenameOrNullOrEmpty = intent.getStringExtra(EXTRA_FILENAME);
				}
				long maxAgeMillisecs;
				{
					maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				}

				if (filenameOrNullOrEmpty == null || "".equals(filenameOrNullOrEmpty)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameOrNullOrEmpty, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filenameOrNullOrEmpty, maxAgeMillisecs);
					// Cancellation is checked after loading, so a cancel that arrives during the
					// load wins over a returned playlist. A cancelled expander left over from an
					// earlier expand also counts here.
					if (cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameOrNullOrEmpty, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers that call
							// getLoadedPlaylist see the new playlist.
							Audio485666_PlaylistManager.loadedPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filenameOrNullOrEmpty);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// Load failed
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist, for example STALE or NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filenameOrNullOrEmpty);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(actionOrNull)) {
				setStatus(PlaylistStatus.EXPANDING);
				int files_res_id = 0;
				int titles_res_id = 0;
				int descriptions_res_id = 0;
				int track_types_res_id = 0;
				String filenameOrNullOrEmpty = null;
				boolean saveAfterExpanding = false;
				// Expansion needs an earlier successful load, or a call to setLoadedPlaylist, to
				// supply the source playlist.
				Playlist source_playlist = loadedPlaylist;

				String sourcePlaylist_id = null;
				if (source_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					sourcePlaylist_id = source_playlist.id;
					// Each resource id is 0 when its extra is missing.
					files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, files_res_id);
					titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, titles_res_id);
					descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptions_res_id);
					track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, track_types_res_id);
					filenameOrNullOrEmpty = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving, but a null one passes this check;
					// savePlaylist then rejects it with ERROR_SAVING after the EXPANDED broadcast.
					saveAfterExpanding = !"".equals(filenameOrNullOrEmpty) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);

					Playlist resultOrNull = null;
					if (cancelled) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source_playlist.id);
						// Returns straight away, so no EXPANDED broadcast or save follows a
						// cancelled expand.
						return;
					}
					else if (source_playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is given the source id and name, so the expanded
							// playlist keeps the same id as the one it replaces.
							this.expander = new Playlist.PlaylistBuilder(source_playlist.id, source_playlist.name);
							if (this.expander != null) {
								String[] filesOrNull = resources.getStringArray(files_res_id);
								String[] titlesOrNull = resources.getStringArray(titles_res_id);
								String[] descriptionsOrNull = resources.getStringArray(descriptions_res_id);
								String[] typesOrNull = resources.getStringArray(track_types_res_id);

								{
									Playlist.PlaylistBuilder targetBuilder = this.expander;
									targetBuilder.category = source_playlist.category;
									targetBuilder.author = source_playlist.author;
									targetBuilder.description = source_playlist.description;
									targetBuilder.version = source_playlist.version;
									resultOrNull = targetBuilder.addTracks(filesOrNull, titlesOrNull, descriptionsOrNull, typesOrNull).build();
								}
							}
						}
					}
					// Checked after the build, because onStartCommand or onDestroy may cancel the
					// expander from the main thread while it is building.
					if (this.expander != null && this.expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist_id);
					}
					else if (resultOrNull != null) {
						// Success
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist replaces the static one below, so a later save
						// intent writes the expanded version.
						AudioService.onPlaylistExpanded(resultOrNull);
						Playlist loadedPlaylist = resultOrNull;
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio485666_PlaylistManager.loadedPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast. The status then moves from
							// EXPANDED to SAVING and ends at SAVED or ERROR_SAVING.
							savePlaylist(resultOrNull, filenameOrNullOrEmpty);
						}
					}
					else {
						// Expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylist_id);
					}
				}

			}
			else if (ACTION_SAVE.equals(actionOrNull)) {
				setStatus(PlaylistStatus.SAVING);
				String toFilenameStringOrNull;
				{
					toFilenameStringOrNull = intent.getStringExtra(EXTRA_FILENAME);
				}
				// Saves whatever the static field holds, which may be the expanded playlist. A
				// null field ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, toFilenameStringOrNull);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request before it is queued, so a cancel takes
		// effect at once instead of waiting behind the work it is meant to stop.
		boolean isCancellation = false;
		if (intent != null) {
			// Signal to stop this service
			final String actionOrNull = intent.getAction();
			isCancellation = ACTION_CANCEL.equals(actionOrNull);
			if (isCancellation) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent matches none of its
		// branches for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
