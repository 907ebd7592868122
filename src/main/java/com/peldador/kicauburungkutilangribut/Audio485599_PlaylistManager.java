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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio485599_PlaylistManager extends IntentService {

	/**
	 * an optional extra provided to indicate the name of the file where the
	 * playlist is stored
	 */
	public static final String EXTRA_FILENAME = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME";

	/**
	 * an optional extra provided to indicate the maximum age in milliseconds that
	 * a stored playlist may have in order that it can be loaded
	 */
	public static final String EXTRA_MAX_AGE_MILLIS = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** an optional extra provided to indicate whether to save after expanding */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** an extra providing the ID of the playlist in the broadcasts */
	public static final String EXTRA_PLAYLIST_ID = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * an optional extra provided to indicate the resource ID from R.array where
	 * the files for the tracks are provided as an array of Strings
	 */
	public static final String EXTRA_FILES_RES_ID = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * an optional extra provided to indicate the resource ID from R.array where
	 * the Titles for the tracks are provided as an array of Strings
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * an optional extra provided to indicate the resource ID from R.array where
	 * the Descriptions for the tracks are provided as an array of Strings
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * an optional extra provided to indicate the resource ID from R.array where
	 * the Track Types for the tracks are provided as an array of Strings
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Serves both as the prefix of every action and broadcast and as the name of the preferences
	 * file holding the status; changing it changes all of them and loses the stored status.
	 */
	private static final String PACKAGE = "com.peldador.kicauburungkutilangribut.Audio485599.PlaylistManager";

	/**
	 * obtain the prefix that is used to id the actions and broadcasts of this
	 * service
	 *
	 * @return the prefix
	 */
	public static String getActionPrefix() {
		// The trailing dot lets callers match any action or broadcast of this service with
		// startsWith.
		return PACKAGE + ".";
	}

	/**
	 * Key of the stored status; setStatus writes it and readStatus reads it, so both must use the
	 * same key.
	 */
	private static final String STATUS = "STATUS"; //$NON-NLS-1$
	/** an action used by an Intent to load the playlist */
	public static final String ACTION_LOAD = PACKAGE + ".action.LOAD"; //$NON-NLS-1$

	/**
	 * an Action provided in a broadcast that is sent when the playlist has been
	 * loaded
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE
			+ ".broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	/**
	 * an Action provided in a broadcast that is sent when the playlist has not
	 * been loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE
			+ ".broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

	/** an Action to save the current playlist */
	public static final String ACTION_SAVE = PACKAGE + ".action.SAVE"; //$NON-NLS-1$

	/**
	 * an Action provided in a broadcast that is sent when the playlist has been
	 * saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE
			+ ".broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

	/** an Action to expand the current playlist with the tracks from resources */
	public static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND"; //$NON-NLS-1$

	/** an Action to cancel the loading or expanding of the playlist */
	public static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL"; //$NON-NLS-1$

	/**
	 * an Action provided in a broadcast that is sent when the playlist has been
	 * expanded
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE
			+ ".broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$

	/**
	 * an Action provided in a broadcast that is sent when there is an error
	 */
	public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR"; //$NON-NLS-1$
	/**
	 * an extra provided in the broadcast that identifies the current state when
	 * there is an error
	 */
	public static final String EXTRA_STATUS = "com.peldador.kicauburungkutilangribut.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

	/** the system status of the playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives this instance, which stops once its queue is empty;
	 * getCurrentPlaylist and setCurrentPlaylist use it directly.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcast;

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; loader and builder are volatile for the same reason.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	public Audio485599_PlaylistManager() {
		super("Audio485599_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * A maximum age of 0 turns off the freshness check in loadPlaylist. Without this extra,
	 * onHandleIntent uses one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio485599_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled or fails, or when the stored playlist is stale,
	 * missing or unreadable. The status records the cause, except after a cancelled read,
	 * which leaves it unchanged.
	 */
	private Playlist loadPlaylist(String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so time spent reading does not add to the age.
				final long loadTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long elapsedTime = loadTime - loader.timestamp;
					// The limit is in milliseconds. Example: saved at 1000 and now 5000 gives
					// 4000, fresh under 86400000. A negative age, a save time later than now,
					// counts as stale, and a limit of 0 or less skips the check.
					if (maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent checks for cancellation and
						// sets currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * read the system status of the manager from the file
	 *
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the stored value, not the field, so it works without a running instance. valueOf
		// throws IllegalArgumentException if the stored name matches no constant.
		SharedPreferences prefs = wrapper.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String savedStatus = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatus);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty name, or a failed write all end in ERROR_SAVING and an
	 * error broadcast. Success sends PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel can reach the writer; onDestroy leaves it alone
			// while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try {
				this.loader.save(this, fileName);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(Audio485599_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(Audio485599_PlaylistManager.EXTRA_FILENAME, fileName);
				// Broadcasts the Intent to receivers in this app.
				localBroadcast.sendBroadcast(savedIntent);
			} catch (final IOException e) {
				e.printStackTrace();
				// nothing more we can do
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * update the status and write it to persistent store
	 *
	 * @param newStatus the new current status of the playlist
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so readStatus sees the new value as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * send a broadcast reporting the current status after an error or a
	 * cancellation
	 *
	 * @param filename the name of the file containing the playlist
	 * @param playlistId the ID of the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		// EXTRA_STATUS carries the current status, so callers set the status before calling this.
		final Intent stateIntent = new Intent();
		stateIntent.setAction(Audio485599_PlaylistManager.BROADCAST_ERROR);
		stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		stateIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			stateIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			stateIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Broadcasts the Intent to receivers in this app.
		localBroadcast.sendBroadcast(stateIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * determine whether the playlist is in the process of being expanded.
	 *
	 * @param wrapper the context
	 *
	 * @return true if the playlist is being expanded, otherwise false
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * determine whether the playlist is in the process of being loaded or
	 * expanded.
	 *
	 * @param wrapper the context
	 *
	 * @return true if the playlist is being loaded or expanded, otherwise false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus storedStatus = readStatus(wrapper);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * determine whether the playlist is in the process of being saved or
	 * expanded.
	 *
	 * @param wrapper the context
	 *
	 * @return true if the playlist is being saved or expanded, otherwise false
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus storedStatus = readStatus(wrapper);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Gets a handle to the Local Broadcast Manager
		this.localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is not cancelled, so stopping the service does not cut a write
		// short.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.builder != null) {
			if (this.builder.isRunning() || this.builder.isPending())
				this.builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.LOADING);
				// one day by default
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
					playlist = loadPlaylist(filename, maxAge);
				} else {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading ends, so a cancel that arrives during the read reports
				// CANCELLED_LOADING even if a playlist was built.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled())
						|| (this.builder != null && this.builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(Audio485599_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only by a load that succeeded and was
							// not cancelled.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Broadcasts the Intent to receivers in this app.
							localBroadcast.sendBroadcast(loadedIntent);
						}
					} else {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(Audio485599_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers the cause: STALE, NOT_FOUND or ERROR_LOADING.
						loadedIntent.putExtra(EXTRA_STATUS, this.status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						// Broadcasts the Intent to receivers in this app.
						localBroadcast.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so a concurrent setCurrentPlaylist cannot change the playlist partway
				// through.
				final Playlist current = currentPlaylist;
				if (current != null) {
					final String playlistId = current.id;
					// A missing extra gives id 0, for which getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns off saving. An absent name is null, which passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(fileName) //$NON-NLS-1$
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						final Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder(current.id, current.name);
							if (builder != null) {
								final String[] filesUrlsRes = resources.getStringArray(filesResId);
								final String[] titlesRes = resources.getStringArray(titlesResId);
								final String[] descRes = resources.getStringArray(descResId);
								final String[] trackTypesRes = resources.getStringArray(trackTypesResId);
								// Copies the playlist's other fields so the expanded playlist
								// keeps them alongside the added tracks.
								builder.description = current.description;
								builder.category = current.category;
								builder.author = current.author;
								builder.version = current.version;
								playlist = builder.addTracks(filesUrlsRes, titlesRes, descRes, trackTypesRes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// onStartCommand or onDestroy may cancel the builder during addTracks; the
					// result is then dropped and CANCELLED_EXPANDING reported.
					if (builder == null || !builder.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist; currentPlaylist is replaced just after.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(Audio485599_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								// Broadcasts the Intent to receivers in this app.
								localBroadcast.sendBroadcast(expandedIntent);
							}
							// Runs after the expanded broadcast, so the status goes EXPANDED,
							// SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpand) {
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the running
		// work at once. The flag stays set for this instance, and stopSelf ends the service,
		// dropping queued intents.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.builder != null) {
				this.builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
