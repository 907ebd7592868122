/*
 * Runs a screen that lists one playlist of audio tracks above play, pause, previous, next, shuffle
 * and repeat controls. Playback goes through a bound AudioService, and a bound AudioCacheService
 * tracks downloaded copies. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of it; in between, the connections and receivers push service
 * state into the seek bar, title, buttons and list rows. The playlist comes either straight from
 * string-array resources or, when expandable, from the Audio485616_PlaylistManager service, which
 * answers load, expand and save requests with broadcasts and hands the result over through its
 * static current playlist. Context menu actions set ringtone, notification and alarm sounds
 * through a chain of write-settings and storage permission steps, share text, manage cache
 * downloads and open a track info dialog that background tasks fill.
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

import com.peldador.kicauburungkutilangribut.Playlist.AdvanceReason;
import com.peldador.kicauburungkutilangribut.Playlist.RepeatMode;
import com.peldador.kicauburungkutilangribut.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks on the control buttons through onClick, taps on list rows through onItemClick
 * and context menu creation for a row through onCreateTrackContextMenu, the two PlaylistAdapter
 * callbacks it implements.
 */
public class Audio485616 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Ids for the activity's managed dialogs. DIALOG_TRACK_INFO shows the gathered info;
     * DIALOG_GET_TRACK_INFO is the progress dialog whose preparation in onPrepareDialog starts the
     * lookup. removeDialog is used on the progress dialog so that the next showDialog builds and
     * prepares it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Runtime storage permission request codes, one per sound type. The same value is kept in
     * pendingRequestCode and picks the sound type in applyOrRequestPermission and
     * onRequestPermissionsResult. REQUEST_CHANGE_SYSTEM_SETTINGS only marks the return from the
     * system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

    /**
     * Context menu group ids. Each menu item's id is the playlist index, so onContextItemSelected
     * switches on the group to choose the action. onCreateTrackContextMenu adds only the track
     * info, ringtone, notification, alarm and share groups; onContextItemSelected also handles the
     * autoplay, cache, play, pause, stop and rewind groups.
     */
    private static final int CONTEXTMENU_GROUP_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXTMENU_GROUP_ALARM = 3;
    private static final int CONTEXTMENU_GROUP_SHARE = 4;
    private static final int CONTEXTMENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXTMENU_GROUP_AUTOPLAY = 11;
    private static final int CONTEXTMENU_GROUP_CACHE_ENQUEUE = 12;
    private static final int CONTEXTMENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXTMENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXTMENU_GROUP_PLAY_TRACK_ALT = 15;
    private static final int CONTEXTMENU_GROUP_PAUSE = 16;
    private static final int CONTEXTMENU_GROUP_STOP = 17;
    private static final int CONTEXTMENU_GROUP_REWIND = 18;
    private static final int CONTEXTMENU_GROUP_CACHE_DELETE = 19;

    private static boolean firstStart = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it with this activity and
     * the fixed key "material".
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * True while the track info dialog is open. It is set when the dialog is shown and cleared by
     * its OK button or by cancel. It survives recreation through instance state, where it makes
     * onPrepareDialog refill the dialog views and makes onCreate pass a max age of 0 to
     * loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState captures it while
     * the dialog is showing, and updateTrackInfoViews reapplies it in a posted runnable. Every
     * freshly filled dialog resets it to 0, so a new dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by updateTrackInfoViews. For artist, album, year, shoutcast and description, a
     * null or empty value hides that section's heading, separator line and text. An empty title
     * shows the track_has_no_title string instead. All of them are saved and restored with
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO), read
     * when that dialog is prepared, and saved as a parcelable while non-null. resetTrackInfo
     * clears it once results arrive or the lookup fails.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup: a MetadataTask, AssetMetadataTask or FileInfoTask. Cancelling the
     * progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. It stays null until that
     * dialog is first built, and until then updateTrackInfoViews does nothing.
     */
    private View trackInfoView;

    /**
     * Index passed to ColorNames.getName for the share fallback text; it is -1 until onCreate
     * fills in the default.
     */
    int colorIndex = -1;
    /**
     * Uri of the last live stream whose status lookup failed as unreachable or as not a status
     * page. onPrepareDialog skips the network request for that uri, and the value is kept across
     * recreation through instance state.
     */
    volatile String lastBadPageUrl;

    /**
     * Bound service instances, null until their connections report; audioService is also cleared
     * in onDestroy. They are checked for null before use because clicks, menu actions and
     * broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Delivers in-process broadcasts to the three receivers below. It is set in onCreate, before
     * onStart registers them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop,
     * so a null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Whether the playlist has to be built by the playlist manager service rather than straight
     * from resources. It decides the loading path in onCreate, whether onRestart reloads and
     * whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the audio service are ready.
     * refreshPlaylistView or onServiceConnected, whichever sees both first, acts on it and clears
     * it.
     */
    private boolean expandPending;
    /**
     * Remembers a startRefreshAnimation call made before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and the flag is saved in instance state.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists. When
     * false, onCreateOptionsMenu removes the item and refreshMenuItem stays null.
     */
    private boolean needRefresh;

    /**
     * Holds the bindService result, so onStop unbinds the cache connection only when a bind was
     * actually made.
     */
    private boolean cacheBound;

    /**
     * The list this screen shows. It is replaced by the service's instance when the two are the
     * same playlist at connect time, and by the manager's playlist on load or expand broadcasts.
     * Any reference kept to an older instance can therefore go stale.
     */
    private Playlist playlist;

    /**
     * Background color for the music controls, taken from the toolbar swatch's primary color.
     */
    private int toolbarColor;
    /**
     * Tint for the controls, time and title texts, and for active shuffle or repeat indicators. It
     * starts at a fixed value, which stays in place if neither the toolbar theme nor a swatch
     * color supplies one.
     */
    private int themeColor = -536870913;
    /**
     * Tint for inactive indicators; applyToolbarColors derives it from themeColor.
     */
    private int accentColor = -536870913;

    /**
     * Refresh action from the options menu. It is null before the menu exists or when needRefresh
     * removed the item; in that case the animation calls only update refreshAnimating.
     */
    private MenuItem refreshMenuItem;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The sound-type request code and playlist index that a permission step is waiting on; -1
     * means nothing is pending. Every way out of the flow, whether granted, denied or cancelled,
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBound is true after onServiceConnected, and serviceBinding is true from the
     * bindService call until onStop. onStart binds only when both are false, so repeated starts do
     * not bind twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Last text put in the title view. It is saved in instance state and compared with the
     * no_track string to decide whether the title should be refreshed or cleared.
     */
    private String statusText;
    /**
     * Phase of the paused-time blink, flipped on each blinker tick.
     */
    private boolean currentTimeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the dialog
     * switch in showTrackInfo, run there.
     */
    private final Handler handler = new Handler();
    private CacheEventListener cacheEventListener;
    private CacheSyncTask cacheTask;
    /**
     * Reused so that each new message replaces the text of the toast already showing instead of
     * queuing another toast.
     */
    private Toast toast = null;

    /**
     * Feature switches for the context menu items and the share action. All of them start true and
     * nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Display rotation read in onCreate; it is -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when the extra is absent.
     * Whichever of refreshPlaylistView and onServiceConnected first has both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    // Toggles the current time text to make it blink while paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current phase and then flips it, so the time text alternates
            // between visible and invisible. While there is no time view, the flag is left
            // untouched.
            if (currentTimeView != null) {
                if (currentTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                // getPosition returns -1 when there is no position. The -1 still goes to
                // setProgress, which ProgressBar clamps to its range, and the text reads 0:00.
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Reschedules itself only while playing, so the loop ends on pause or stop, and
                // refreshPlayerUi posts it again. Because onStop nulls seekBar, a run still
                // pending after stop does nothing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio485616.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };


    // Ends a track info lookup that failed: removes the progress dialog and says so
    private final Runnable trackInfoFailure = new Runnable() {
        @Override
        public void run() {
            // Dropping the dialog lets a later showDialog(DIALOG_GET_TRACK_INFO) create and
            // prepare it afresh.
            removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(Audio485616.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player's
     * current state in the background, then redraws the list when anything changed. syncCache
     * starts it and cancels any previous run, and onStop cancels it too. A cancelled AsyncTask
     * calls onCancelled instead of onPostExecute, so a superseded run never redraws.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }


        @Override
        protected final void onPostExecute(final Object result) {
            // True when doInBackground rewrote at least one cache record.
            Boolean changed = (Boolean) result;

            // Refresh the list rows if any cache state changed
            if (!isCancelled() && changed && recyclerView != null) {
                // Redraws every row rather than tracking which items changed.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }


        @Override
        protected final Object doInBackground(final Object[] params) {
            // Becomes true when any record is rewritten; it is returned as the task's result.
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                // With caching off, fileExists is false for every item. Every force-cached item
                // then loses its downloaded flag, and every DOWNLOADED item goes back to NONE.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // Update play status of items in download queue and remove as needed (if items were deleted)
                if (audioService != null) {
                    // With the service on this playlist, the service's current item is compared
                    // with each row. Otherwise AudioItem.empty() takes its place, and the
                    // playlistPlaying checks below keep the current-track handling off.
                    boolean playlistPlaying = playlist.sameAs(audioService.getPlaylist());
                    AudioItem currentTrack = (playlistPlaying) ? audioService.getCurrentItem() : AudioItem.empty();
                    int listLen = playlist.size();

                    // The cancellation check runs before each item, so cancel(true) stops the walk
                    // between items.
                    for (int i = 0; i < listLen && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String id = item.uri;
                            boolean onCurrentTrack = item.isSameTrack(currentTrack);

                            // Check item state
                            if (cacheService.isLoaded(id)) {
                                // Only items that the cache service reports through isLoaded are
                                // examined; other items are left as they are.
                                CacheItem cacheItem = cacheService.getCacheItem(id);

                                // downloaded marks a force-cached item. Its only check is whether
                                // the cached file still exists.
                                if (cacheItem.downloaded) {
                                    // Item was Force Cached
                                    // If caching is currently enabled see if the item file still exists
                                    boolean fileExists = (cachingEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(cacheService.getCachePath(cacheItem.fileName))).exists());

                                    // If it has been deleted mark it as not downloaded
                                    if (!fileExists) {
                                        cacheService.setDownloaded(id, false);
                                        changed = true;
                                    }
                                } else {
                                    // Not Force Cached
                                    // If it's in DOWNLOADED state see if the item file still exists
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Example: a DOWNLOADED item whose file is present gets
                                        // marked downloaded, so later runs take the force-cached
                                        // branch; an item whose file is gone drops to NONE. Both
                                        // outcomes count as a change.
                                        boolean fileExists = (cachingEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(cacheService.getCachePath(cacheItem.fileName))).exists());

                                        // If file has been deleted change state to NONE
                                        if (fileExists) {
                                            cacheService.setDownloaded(id, true);
                                        } else {
                                            cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items are downloaded here only when auto download is on,
                                // and only if the item is cacheable and not a live source.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    // If item is queued start downloading it
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // If item is in one of these states but shouldn't be set back to STOPPED
                                    if (!playlistPlaying || !onCurrentTrack) {
                                        // A PLAYING or STREAMING mark on anything other than the
                                        // service's current track of this playlist is out of date
                                        // and goes to STOPPED.
                                        cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If this is the current track make sure correct play status is set
                            if (playlistPlaying && onCurrentTrack) {
                                // The service's current track gets STREAMING or PLAYING while
                                // playing and PAUSED while paused, and it is left unchanged when
                                // stopped. These branches set changed even if the state was
                                // already the same, so every run while playing redraws the list.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and play states are left
                    // alone.
                    int listLen = playlist.size();

                    // Update status of items in download queue (if item files were deleted)
                    for (int i = 0; i < listLen && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String id = item.uri;

                            // Check item state
                            if (cacheService.isLoaded(id)) {
                                CacheItem cacheItem = cacheService.getCacheItem(id);

                                if (cacheItem.downloaded) {
                                    // Item was Force Cached
                                    // If caching is currently enabled see if the item file still exists
                                    boolean fileExists = (cachingEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(cacheService.getCachePath(cacheItem.fileName))).exists());

                                    // If it has been deleted mark it as not downloaded
                                    if (!fileExists) {
                                        cacheService.setDownloaded(id, false);
                                    } else {
                                        // Force-cached item whose file is present: nothing
                                        // changed, so the changed flag is skipped.
                                        continue;
                                    }
                                } else {
                                    // Not Force Cached
                                    // If it's in DOWNLOADED state see if the item file still exists
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                                    boolean fileExists = (cachingEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(cacheService.getCachePath(cacheItem.fileName))).exists());

                                    // If file has been deleted change state to NONE
                                    if (fileExists) {
                                        cacheService.setDownloaded(id, true);
                                    } else {
                                        cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the file checks rewrote the record.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }
    }

    /**
     * Gets the current Now Playing string
     *
     * @param track  The AudioItem to get the string from
     * @return  Now Playing text string
     */
    private String getNowPlayingText(AudioItem track) {
        // Builds "title (album, artist, year)" with only the non-empty fields inside the
        // parentheses, then appends the uri for streams. Example: title Song, artist Bird, no
        // album and year 2015 give "Song (Bird, 2015)"; with no metadata the text is just "Song".
        // An item without a title falls back to its uri, and a null track leaves the inner text
        // empty.
        String trackStr = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    String metadata = title + " (";

                    if (hasAlbum) {
                        metadata += album;
                        if (hasArtist) metadata += ", " + artist;
                        if (hasYear) metadata += ", " + year;
                    } else if (hasArtist) {
                        metadata += artist;
                        if (hasYear) metadata += ", " + year;
                    } else if (hasYear) {
                        metadata += year;
                    }

                    metadata += ")";
                    trackStr = metadata;
                } else {
                    trackStr = title;
                }

                if (track.isStream()) {
                    if (trackStr.length() > 0) trackStr += " ";
                    trackStr += track.uri;
                }
            } else {
                String url = track.uri;

                if (url != null && url.length() > 0) {
                    trackStr = track.uri;
                }
            }
        }

        // Whatever was built is wrapped in the listening_to format string.
        return getString(R.string.listening_to, trackStr);
    }

    /**
     * Applies or requests permission to store audio file
     *
     * @param type   The request code for the sound type
     * @param trackIndex The track index within the playlist
     */
    private void applyOrRequestPermission(int type, int trackIndex) {
        // Stored first because the rationale dialog's handler and onRequestPermissionsResult run
        // later and need to know which sound and which track to set.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // Check if external storage permission is needed
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without the permission nothing is set now. The answer to the request comes back through
        // onRequestPermissionsResult, or the rationale dialog's cancel path clears the pending
        // values.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user turned the request down before without choosing never ask again.
            // An explanation is then shown first, and OK makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Need to show dialog
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // OK requests the permission with the stored pendingRequestCode; Cancel,
                        // and any other button value, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Continue with operation
                                ActivityCompat.requestPermissions(Audio485616.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Canceled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or an outside touch also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), handler, cancelHandler);
            } else {
                // Can request now
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }

            // The pending values stay set on this path because onRequestPermissionsResult needs
            // pendingTrackIndex.
            return;
        }

        // Permission is already granted
        switch (type) {
            // The permission is already held, so the sound is set right away. A type other than
            // these three sets nothing, but the pending values below are still cleared.
            case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
                setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_ALARM:
                setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Load the saved playlist
     *
     * @param maxAgeMillis  Maximum age of the saved playlist, in milliseconds
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start playlist manager service to load the playlist
        Intent intent = new Intent("com.peldador.kicauburungkutilangribut.Audio485616.PlaylistManager.action.LOAD", null, this, Audio485616_PlaylistManager.class);
        // The manager service reads the saved playlist file named here. Its answer arrives in
        // PlaylistManagerReceiver: PLAYLIST_LOADED adopts the playlist, and PLAYLIST_NOT_LOADED
        // falls back to expandPlaylist. onCreate passes 0 while track info is pending or shown and
        // one day otherwise; onRestart passes one day for a saved status.
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME", "Audio485616_playlist.json");
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the track info dialog
     *
     * @param track   AudioItem of the item to show
     * @param metadata The metadata
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 metadata) {
        // Clears the task and item at once, so onSaveInstanceState stops saving the item even
        // before the posted work runs.
        resetTrackInfo();

        // Show track information dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first so the info dialog replaces it.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // empty() is compared by reference, so only null or that exact instance counts
                    // as no metadata.
                    if (metadata == null || metadata == TrackInfo2.empty()) {
                        // No metadata
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Metadata available
                        String shoutcast;
                        // Example: track title Radio and song title Tune give "Radio", a blank
                        // line, then "Tune".
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        int resId;

                        // online is read as a flag: any non-zero value shows the online status.
                        if (metadata.online != 0) {
                            resId = R.string.metadata_status_online;
                        } else {
                            resId = R.string.metadata_status_offline;
                        }

                        // Status, listener counts, peak, maximum and bitrate, one per line, with
                        // no trailing separator.
                        shoutcast = getString(resId) + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = shoutcast;
                    }

                    // Other metadata items
                    trackInfoArtist = "";
                    // Live tracks show no artist, album or year, so those sections are hidden.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    // Filling the views before showDialog updates a dialog that already exists.
                    // For a new dialog trackInfoView is still null here, and onPrepareDialog fills
                    // it instead, because showingTrackInfo is true by then.
                    updateTrackInfoViews();
                    resetTrackInfoScroll();
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewPageUrl(track.uri);
                }
            });
        }
    }

    /**
     * Ends the track info lookup: no task runs and no item waits for its info
     */
    private void resetTrackInfo() {
        // Called on both success and failure of a lookup, so afterwards neither a task nor an item
        // is held.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Shows the track info dialog from its top
     */
    private void resetTrackInfoScroll() {
        // Callers reset this right after updateTrackInfoViews. The scroll that method posts reads
        // the field when it runs, so it still sees 0.
        trackInfoScrollY = 0;
    }

    /**
     * Update the shuffle indicator in the play controls
     *
     * @param shuffleMode  The shuffle mode
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        // Sequential mode, and any mode not listed, gets the shuffle icon in accentColor. Shuffle
        // mode only changes the tint to themeColor and keeps whichever icon is set.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the new shuffle mode
     *
     * @param shuffleMode The new shuffle mode
     * @param message     The message to show
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // The activity's playlist is shuffled in place when shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        // The service's playlist is shuffled separately only when it does not match the
        // activity's, so a matching list is not shuffled a second time.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.matches(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the playlist mode to preferences
        SharedPreferences prefs = getPrefs();

        // Stored by enum name under PLAYLIST_MODE, which getSavedShuffleMode reads back with
        // valueOf; commit writes synchronously.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null, so no toast appears; the indicator buttons pass a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat indicator in the play controls
     *
     * @param repeatMode  The repeat mode
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in accentColor. ONE_TRACK and ALL_TRACKS end up tinted
        // with themeColor, with the repeat-one and plain icons respectively.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the new repeat mode
     *
     * @param repeatMode The new repeat mode
     * @param message     The message to show
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Sent to the service and to the activity's playlist separately, since the two can be
        // different instances. Persisted under REPEAT_MODE, like the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the repeat mode to preferences
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Show confirmation dialog
     *
     * @param message  The message to show
     * @param handler The callback handler
     * @param cancelHandler The cancel handler
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        // Both buttons share one click listener, which tells them apart by its which argument.
        // Back or an outside touch goes to cancelHandler instead.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Update play and pause buttons
     *
     * @param isPlaying Whether play button should be shown or pause button
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service is on this screen's playlist; otherwise the play
        // button shows. When both views exist, exactly one of the two buttons is visible
        // afterwards. The views are looked up lazily and kept.
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());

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

    /**
     * Check to see if the parameter differs from the last bad page url encountered (if any).
     *
     * @param url  The stream url to test
     * @return  Whether the url differs from the last bad page url
     */
    private boolean isNewPageUrl(String url) {
        // Null is never new. Example: with lastBadPageUrl set to a stream's uri, that same uri
        // returns false and a different one returns true. Before any failure, every non-null uri
        // is new.
        return (url != null && !url.equals(lastBadPageUrl));
    }

    /**
     * Request "Change system settings" permission
     *
     * @param type   The request code for the sound type
     * @param trackIndex The track index within the playlist
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Uses the same pending fields as applyOrRequestPermission, since that method continues
        // the flow. OK opens the system screen for this package's write-settings permission. The
        // return lands in onActivityResult, which calls applyOrRequestPermission with the stored
        // values if the permission was granted.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // Need to show dialog
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.peldador.kicauburungkutilangribut"));
                        startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Canceled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), handler, cancelHandler);
    }

    /**
     * Show the notification
     *
     * @param message  The notification string
     */
    private void showToast(String message) {
        // Null or empty messages are ignored.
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
     * Applies the chosen toolbar colors
     *
     * @param color  The toolbar swatch color
     */
    private void applyToolbarColors(int color) {
        // -1 means no swatch color, so the primary color of the toolbar theme is used if the theme
        // attribute resolves. If it does not resolve, themeColor keeps its current value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = color;
        }

        // accentColor defaults to themeColor and is replaced by the theme's secondary color,
        // derived with themeColor, when the toolbar theme resolves. Play, pause, previous, next
        // and the time and title texts get themeColor. Both indicators get accentColor until
        // updateShuffleIndicator or updateRepeatIndicator retints them.
        accentColor = themeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);

        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);

        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }

        image = (ImageView) findViewById(R.id.prev);

        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);

        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);

        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        timeText = (TextView) findViewById(R.id.time_total);

        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }
    }

    /**
     * Sets a ringtone, notification or alarm sound from a playlist item
     *
     * @param index The track index within the playlist
     * @param type The ringtone type
     */
    private void setSoundFromItem(int index, int type) {
        // Checks run in this order: external storage mounted, a playlist present, a valid index,
        // not a live source, and telephony for ringtones. The first failure shows a toast and
        // nothing is set. Copying the file and applying the sound are left to SetRingtoneService.
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem track = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

            if (track != null) {
                if (track.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // If not phone service and it's a ringtone, show error message
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start the service to copy the file and set the ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; a missing view makes the call a no-op.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays the item at specified index
     *
     * @param index The track index within the playlist
     */
    private void playTrackAt(int index) {
        // The current index moves even when no service is bound, so the choice is remembered.
        // Playback starts only when there is a service and the adapter has an item at that index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The service is handed this playlist every time, so a track chosen here replaces
            // whatever the service was playing.
            audioService.setPlaylist(playlist);
            // startPosition 0 and no auto start make the track start from the beginning rather than a
            // saved position.
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // The play action and index go through startService, so the service runs as a started
            // service and not only while bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes refreshPlayerUi take the title from the service
            // again.
            trackTitleView = null;

            // Connect to AudioService if not already connected
            if (!serviceBound) {
                // If not yet bound, the play intent also binds, and refreshPlayerUi then runs from
                // onServiceConnected.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * The same lazy lookup as setTotalTime. refreshPlayerUi, the progress loop, the seek bar
     * listener and the receivers all write the time through here.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException. Every caller here passes one of the three handled types.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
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

    private void setTrackTitle(String text) {
        // Recorded even when the view is missing, so the text can still be saved and restored.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager service to build the playlist anew from the four resource arrays and then
     * save it to the playlist file. The Playlist built here, without withResources, carries the
     * fixed id, load mode and saved modes, and reaches the manager through its static
     * setCurrentPlaylist before the intent starts. The answer is PLAYLIST_EXPANDED or an ERROR
     * broadcast with ERROR_EXPANDING; both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.peldador.kicauburungkutilangribut.Audio485616.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio485616_PlaylistManager.class);

        // Hand the default playlist to the manager for expanding
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio485616/playlist_917309_782713_485616";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio485616_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio485616_track_files);
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio485616_track_titles);
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio485616_track_descriptions);
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio485616_track_types);
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME", "Audio485616_playlist.json");
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // There is nothing to update before onCreate has set up the list.
        if (recyclerView == null) return;

        // Update list view
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls just swap in the current playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio485616));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // A new playlist may need its cache states reconciled.
        syncCache();

        // Restore position of playlist view, if available
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // listIndex is the first fully visible row that savePlaybackState stored in the
            // activity's own preferences, or 0 if it was never saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Check if we need to autoplay a track
            if (autoPlayTrack >= 0) {
                // A requested track plays only when the service is stopped, or paused on another
                // playlist, so it never interrupts playback in progress. The request is consumed
                // either way.
                boolean playlistPlaying = playlist.sameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (expandPending) {
                boolean playlistPlaying = playlist.sameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to autoplay, expandPending is left as it is.
                return;
            }

            expandPending = false;
        }
    }

    /**
     * Runs the cache sync task once the playlist and the cache service are both there
     */
    private void syncCache() {
        // Runs only once both the playlist and the cache service exist. It is called from
        // refreshPlaylistView and from the cache connection, so whichever comes second starts the
        // task. Any previous run is cancelled, so at most one task walks the playlist.
        if (playlist != null && cacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }

            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }
    }

    private SharedPreferences getPrefs() {
        // Holds the shuffle and repeat modes; the list position goes to getPreferences instead.
        return getSharedPreferences("com.peldador.kicauburungkutilangribut.AudioActivity", MODE_PRIVATE);
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // A missing key reads as OFF. valueOf never returns null, so the fallbacks below are
            // reached only when no preferences object comes back.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // A missing key reads as SEQUENTIAL. As with the repeat mode, the fallbacks below
            // apply only without a preferences object.
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Save playback state
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Example: if no row is completely visible, NO_POSITION becomes 0 and the list reopens
            // at the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // No item is completely visible
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Everything is written in one commit, so the position and playback state are
                    // on disk before onPause returns.
                    if (playlist != null) {
                        // Save playback state
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares with sameAs rather than identity, so a reloaded instance of the same playlist
        // still counts.
        return (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()));
    }

    /**
     * Returns whether or not application has "Change system settings" permission
     *
     * @return  Whether or not it has permission
     */
    private boolean canWriteSettings() {
        // Before Android M there is no runtime check for writing system settings, so the
        // permission counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Returns whether or not the device has a telephony service
     *
     * @return  Whether or not device has a telephony service
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager is treated as having phone service. Only PHONE_TYPE_NONE
        // rules it out, which hides the ringtone menu item and blocks setting a ringtone.
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view is the animation. Without the item, the request
        // is parked in refreshAnimating.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Start once the menu item is available
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears refreshAnimating even without a menu item, so a parked request is dropped too.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * The seek bar is looked up anew on each call because onStop nulls it. With the service on
     * this playlist, the bar is enabled and set from the service's duration and position, and the
     * progress loop starts if playing. Otherwise the controls reset to 0:00 and the no_track
     * title.
     */
    private void refreshPlayerUi() {
        // Show elapsed time and current track
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // An existing title, such as one from a metadata broadcast, is kept unless
                        // the view was dropped, no title was set, or the title reads no_track.
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // Update seek bar progress and show time
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Set total time
                    int dur = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime((dur != -1) ? TimeFormatter.format(dur) : "0:00");

                    // Starts the once-a-second update loop.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                } else {
                    seekBar.setProgress(0);
                }

                // Initialize seek bar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // otherwise the time text follows the thumb without moving playback.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }


                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }


                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Redraws the rows for the stopped or foreign-playlist state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static slot, and the SAVE action writes it to
        // the playlist file. The PLAYLIST_SAVED answer needs no handling.
        Intent intent = new Intent("com.peldador.kicauburungkutilangribut.Audio485616.PlaylistManager.action.SAVE", null, this, Audio485616_PlaylistManager.class);

        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME", "Audio485616_playlist.json");

        Audio485616_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopTimeBlink() {
        // Leaves the time text visible, whatever phase the blink ended in.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     *
     * @param newPlaylist The new playlist
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // When the service holds a playlist that is not equal to the activity's, the new one is
        // adopted only if it is the same playlist, and its current index is aligned with the
        // service's track. The service's own index is kept if it still points at the service's
        // current item; otherwise that item is looked up in the new list, by item and then by uri.
        // Example: the service list's index is -1 while b.mp3 plays, and the new list has b.mp3 at
        // 5, so the new index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.getLock();

                // When the service's list equals the activity's, no alignment is done and only the
                // playback state is copied below.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.sameAs(newPlaylist)) {
                        // A service holding some other playlist keeps it, and nothing is handed
                        // over.
                        return;
                    }

                    int index = audioPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist, by item then by uri
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A row tap starts playback at that row; a negative index is ignored.
     */
    @Override
    public void onItemClick(final int index) {
        if (index < 0) return;

        // Start playback at selected item
        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        // Nothing is added without a playlist or for an index outside it.
        if (playlist == null || !playlist.isValidIndex(index)) return;

        // Add context menu for list item
        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each item carries the playlist index as its id, which onContextItemSelected reads
            // back.
            menu.add(CONTEXTMENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item appears only on devices with telephony, matching the check in
        // setSoundFromItem.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(CONTEXTMENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(CONTEXTMENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(CONTEXTMENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(CONTEXTMENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio485616_activity_title);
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


    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Handle activity results from changing system settings
        if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS) {
            // Back from the system write-settings screen: if the permission now holds and a
            // request is pending, the flow continues with the storage permission step. Otherwise
            // the request is dropped.
            if (canWriteSettings()) {
                // Continue with the pending storage permission check
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyOrRequestPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Other request codes are left to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(final View view) {
        if (view != null) {
            // Each control is identified by its view id.
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts from the current index,
                    // or from index 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, the service moves to the previous track.
                // Otherwise only the local current index moves and the rows are redrawn; no
                // playback starts.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Just change the current track
                    playlist.previous();

                    // Update UI
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Just change the current track
                    playlist.advance(AdvanceReason.MANUAL);

                    // Update UI
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the Shuffle indicator, save it to preferences and update
                ShuffleMode shuffleMode = getSavedShuffleMode();

                // Shuffle flips between its two modes based on the saved mode, not the playlist's
                // field.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle the Repeat indicator, save it to preferences and update
                RepeatMode repeatMode = getSavedRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // saved mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Context menu item selected
     *
     * @param item  The menu item
     * @return  Whether item was processed
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the playlist index. The group id selects the action, and the two are
        // set together in onCreateTrackContextMenu.
        int index = item.getItemId();

        // An item id of -1 carries no playlist index, so the base class handles that item.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        Intent intent = null;

        switch (group) {
            case CONTEXTMENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    // This only records the item and shows the progress dialog; onPrepareDialog
                    // chooses the lookup from the item's source.
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        selectedItem.source.isLive();

                        // The track info request is started when the progress dialog is prepared
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }

                break;
            case CONTEXTMENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Each sound type first needs write-settings permission. Without it the system
                    // screen is offered, and the flow continues from onActivityResult.
                    if (canWriteSettings()) {
                        applyOrRequestPermission(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                    }
                }

                break;
            case CONTEXTMENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyOrRequestPermission(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                    }
                }

                break;
            case CONTEXTMENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyOrRequestPermission(REQUEST_EXTERNAL_STORAGE_FOR_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_ALARM, index);
                    }
                }

                break;
            case CONTEXTMENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    int errorMessage = 0;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            // Same text that the share action builds for an item of a playlist
                            // that is not playing.
                            String messageText = getNowPlayingText(selectedItem);

                            if (messageText.length() == 0) {
                                // The color name is used only when the built text is empty.
                                messageText = getString(R.string.listening_to, ColorNames.getName(this, colorIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessage = R.string.error_no_playlist;
                    }

                    if (errorMessage != 0) {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            case CONTEXTMENU_GROUP_PLAY_TRACK:
            // Both play groups start playback at the index, just like a row tap.
            case CONTEXTMENU_GROUP_PLAY_TRACK_ALT:
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXTMENU_GROUP_PAUSE:
                // Pause, stop and rewind reach the service only for the current track of this
                // playlist while the service holds it. Each one also sets startPosition to 0 and
                // turns auto start off.
                if (audioService != null && playlist != null) {
                    boolean playlistActive = (playlist.sameAs(audioService.getPlaylist()));
                    boolean currentTrack = (playlistActive && playlist.isCurrentIndex(index));

                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXTMENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean playlistActive = (playlist.sameAs(audioService.getPlaylist()));
                    boolean currentTrack = (playlistActive && playlist.isCurrentIndex(index));

                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXTMENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean playlistActive = (playlist.sameAs(audioService.getPlaylist()));
                    boolean currentTrack = (playlistActive && playlist.isCurrentIndex(index));
                    // Rewind seeks the playing track to 0 and also resets its saved cache
                    // progress. For any other track only the cache progress is reset, which needs
                    // the cache service.
                    boolean updateView = false;

                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        }

                        updateView = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(index), 0);
                        updateView = true;
                    }

                    // Update view
                    if (updateView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXTMENU_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        // Without a bound cache service, the request goes to AudioCacheService as
                        // a start command carrying the item's uri.
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.uri);
                        } else {
                            intent = new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXTMENU_GROUP_CACHE_ENQUEUE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    // Only cacheable, non-live items can be queued for download.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri);
                        } else {
                            intent = new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXTMENU_GROUP_CACHE_CANCEL:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case CONTEXTMENU_GROUP_AUTOPLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise match an
                        // earlier one and be reused with its old extras.
                        int autoplayId = IdGenerator.next();
                        Playlist pl = playlist;
                        String itemName = selectedItem.title;
                        // The player loads this list from its saved file, so it is saved first.
                        savePlaylist();

                        // Intent that starts playback once the download is done
                        Intent playIntent = new Intent("com.peldador.kicauburungkutilangribut.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);

                        // The play intent carries the index, playlist id, manager prefix, title
                        // and a PendingIntent that loads the saved playlist, so the service has
                        // what it needs to load the list and play the track once the download is
                        // done.
                        if (pl != null) {
                            playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYLIST_ID", pl.id);
                        }

                        playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYLIST_MANAGER_PREFIX", Audio485616_PlaylistManager.getActionPrefix());

                        if (itemName != null && !itemName.isEmpty()) {
                            playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.TITLE", itemName);
                        }

                        // Lets the service load this playlist before playing
                        Intent loadIntent = Audio485616_PlaylistManager.createLoadIntent(this, "Audio485616_playlist.json");
                        playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, autoplayId, playIntent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the pending intent directly; otherwise the
                        // intent travels in an AUTOPLAY start command.
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY", true);
                            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, including groups whose guards skipped
        // the action.
        return true;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio485616_activity_title);

        // May need to inflate the controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The controls layout is inflated into the stub when the screen's layout has one.
        if (stub != null) {
            // View.NO_ID leaves the inflated root with the id from its layout file, so
            // findViewById(R.id.music_controls) finds it in onToolbarSwatchReady.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                // Hide it
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up buttons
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // Wire up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The same layoutManager is later used to restore and save the list position.
        recyclerView.setLayoutManager(layoutManager);

        // Set current color index
        if (colorIndex == -1) {
            colorIndex = ColorNames.getDefaultIndex(this);
        }

        // Marks a track info lookup that was still running when the previous instance saved its
        // state.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote under the same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadPageUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restore status text
            if (statusText != null) {
                // The title view shows the saved text again.
                setTrackTitle(statusText);
            }

            // Restore refresh action properties
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read incoming intent if available
        final Intent intent = getIntent();

        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        expandPending = false;

        // When the manager is already loading, no new load is started; its broadcast arrives
        // through the receiver registered in onStart. Without saved state, the expandable flag is
        // computed again so the refresh item still shows.
        if (!Audio485616_PlaylistManager.isLoading(this)) {
            // Determine if we need to get the playlist from the manager service
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio485616_track_types, R.array.Audio485616_track_files);

            // Expandable playlists come from the manager, and the refresh item is shown for them.
            // A max age of 0 is passed while track info is pending or showing, and one day
            // otherwise.
            if (playlistExpandable) {
                // Load the saved playlist, forcing a reload while track info is pending or shown
                needRefresh = true;
                loadPlaylist(trackInfoPending || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Create the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable playlists are built synchronously from the four resource arrays.
                // They use the same fixed id as the manager path and the saved shuffle and repeat
                // modes.
                builder.id = "Audio485616/playlist_917309_782713_485616";
                builder = builder.withResources(this, R.array.Audio485616_track_files, R.array.Audio485616_track_titles, R.array.Audio485616_track_descriptions, R.array.Audio485616_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Update the view
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio485616_track_types, R.array.Audio485616_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion already in progress keeps the refresh animation going on this new
            // instance.
            if (Audio485616_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume control buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set default UI colors (updated by option values)
        applyToolbarColors(-1);
    }


    @Override
    protected Dialog onCreateDialog(final int id) {
        // onCreateDialog runs once per id until removeDialog is called, while onPrepareDialog runs
        // before each show, so the track info views are refilled there and not here.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is replaced each time this dialog is built, so
                // updateTrackInfoViews always writes to the current view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both end the showing state, so a later recreation does
                            // not refill the dialog.
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = alert.create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the running lookup, forgets its item and removes the
                        // dialog so the next request builds it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed when sharing is
        // turned off.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only when needRefresh is set, and resumes a parked animation
        // request on it.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels any running lookup and drops the item and the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        // Cancel any pending track info request
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handled items return true. Unhandled items, the shuffle items and repeat items without a
        // playlist also go to the base class.
        boolean processed = true;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Scrolling needs a current index; otherwise a toast says there is no current
                    // track.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // The shuffle change is applied here and the item still passes on to the base
                // class.
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one, the item is passed to the base
                // class unhandled.
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }

                break;
            case R.id.refresh:
                // Refresh playlist
                savePlaybackState();        // Save list index and playlist info

                // Saving the list position first lets refreshPlaylistView restore it once the
                // expanded list arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String messageText = "";

                // Use the audio service's track if one is loaded
                if (audioService != null && audioService.hasTrack()) {
                    // The service's title is used unless it is empty or reads no_track, and
                    // streams add their uri. Example: title Morning Mix on a stream gives the
                    // listening_to text for Morning Mix, a space, then the stream uri.
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }

                    // Add url of the AudioItem for streams
                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.isStream()) {
                        if (messageText.length() > 0) messageText += " ";
                        messageText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the playlist's current item is described by
                    // getNowPlayingText.
                    messageText = getNowPlayingText(playlist.getCurrentItem());
                }

                // The color name is the fallback when no text was built.
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, ColorNames.getName(this, colorIndex));
                }

                // Call the share action
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);
                break;
            default:
                processed = false;
                break;
        }

        if (processed) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Save playback state
        savePlaybackState();

        // Cleared on every pause; a configuration-change retention sets it again.
        retainingConfig = false;
    }


    /**
     * Copies the track info fields into the track info dialog's views, if the dialog has them
     */
    private void updateTrackInfoViews() {
        // Does nothing before the dialog has been built.
        if (trackInfoView == null) return;

        // Track title
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (textView != null) {
            // A missing title shows the track_has_no_title string rather than hiding the section.
            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        // Track artist
        View headingTextView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        // Artist, album, year, shoutcast and description all follow one pattern: a non-empty value
        // shows the heading, separator and text, and otherwise all three are set GONE.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);

            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingTextView != null) headingTextView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        // Track album
        headingTextView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);

            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingTextView != null) headingTextView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        // Track year
        headingTextView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);

            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingTextView != null) headingTextView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        // Shoutcast properties
        headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);

            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingTextView != null) headingTextView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        // Description
        headingTextView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headingTextView != null) headingTextView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);

            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // Restore scrollview Y position
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                // Posted so the scroll happens after the dialog lays out. The runnable reads
                // trackInfoScrollY when it runs, so a reset made right after this call takes
                // effect.
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (headingTextView != null) headingTextView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Called every time shown, which is what we want
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Set fields if needed
            if (showingTrackInfo) {
                // The views are refilled each time the dialog is shown, as long as it is meant to
                // be showing.
                updateTrackInfoViews();
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // The lookup is chosen by source: live streams query the stream's status page through
            // MetadataTask, packaged assets read their tags through AssetMetadataTask, and every
            // other item goes through FileInfoTask.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // A stream uri equal to lastBadPageUrl skips the network request and shows the
                    // dialog with empty metadata.
                    if (isNewPageUrl(item.uri)) {
                        // A new uri starts the network lookup. On success the metadata goes to
                        // showTrackInfo, which posts the dialog switch to the main thread.
                        trackInfoItem = item;

                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadata(final TrackInfo2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                // A stream that can't be reached or has no status page is
                                // remembered, so asking again skips the network request.
                                if (code == MetadataTask.UNREACHABLE || code == MetadataTask.NOT_A_STATUS_PAGE) {
                                    lastBadPageUrl = url;
                                }
                            }
                        };

                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        // Empty metadata shows only the item's title and description, with no
                        // status section.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Do not use metadata task for non-stream items
                    trackInfoItem = item;

                    // One callback serves both tag readers; it swaps the progress dialog for the
                    // filled info dialog.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            // Without tags, artist, album and year become empty strings
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            resetTrackInfo();
                            trackInfoTitle = item.title;
                            trackInfoArtist = (tags != null) ? tags.artist : "";
                            trackInfoAlbum = (tags != null) ? tags.album : "";
                            trackInfoYear = (tags != null) ? tags.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            updateTrackInfoViews();
                            showingTrackInfo = true;
                            resetTrackInfoScroll();
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        try {
                            // Build path
                            String uriString = item.uri;
                            // Example: with folder sounds and uri chirp.mp3, the asset opened is
                            // sounds/chirp.mp3. A null or empty folder leaves the uri unchanged.
                            String assetFolder = playlist != null ? playlist.folder : null;

                            if (assetFolder != null && !"".equals(assetFolder)) {
                                uriString = assetFolder + "/" + uriString;
                            }

                            // This task takes an AssetFileDescriptor
                            AssetFileDescriptor afd = getAssets().openFd(uriString);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            // Shouldn't happen as files are packaged with app
                            e.printStackTrace();

                            // On failure the task is dropped, and the posted runnable removes the
                            // progress dialog and shows a toast.
                            resetTrackInfo();

                            if (handler != null) {
                                handler.post(trackInfoFailure);
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no item to query, the progress dialog is removed at once with the toast.
                if (handler != null) {
                    handler.post(trackInfoFailure);
                }
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The submenu items are checked to match the saved modes each time the menu is about to
        // show, since the indicator buttons can change the modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                ShuffleMode shuffleMode = getSavedShuffleMode();
                menuItem = submenu.findItem((shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                RepeatMode repeatMode = getSavedRepeatMode();
                int id;

                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                menuItem = submenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
                // pendingTrackIndex, stored before the request, names the track, and the three
                // codes map to the three sound types. A denied or empty result sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, handled or not, so an old index cannot be reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload here: an EXPANDED status expands again, SAVED reloads
        // with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio485616_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Keys written here are read back in onCreate.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadPageUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing and its scroll view
        // exists.
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to AudioService if not already connected
        if (!serviceBound && !serviceBinding) {
            // Binds with the START action; playback itself starts only through play intents.
            serviceBinding = true;

            Intent intent = new Intent("com.peldador.kicauburungkutilangribut.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to AudioCacheService, which chooses the cache file and saves it
        if (!cacheBound) {
            // Binding auto-creates the cache service, and the result tells onStop whether to
            // unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register AudioServiceReceiver if not already registered
        if (audioServiceReceiver == null) {
            // These receivers see only broadcasts sent through this process's
            // LocalBroadcastManager. TRACK_CHANGED is in the filter, but onReceive takes no action
            // for it.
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

        // Register SetRingtoneReceiver if not already registered
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.peldador.kicauburungkutilangribut.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register PlaylistManagerReceiver if not already registered
        if (playlistReceiver == null) {
            // Playlist manager answers for load, expand and save, plus errors.
            IntentFilter filter = new IntentFilter("com.peldador.kicauburungkutilangribut.Audio485616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.peldador.kicauburungkutilangribut.Audio485616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.peldador.kicauburungkutilangribut.Audio485616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.peldador.kicauburungkutilangribut.Audio485616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.peldador.kicauburungkutilangribut.Audio485616.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Restore player ui
        refreshPlayerUi();
    }


    /**
     * Undoes onStart in full. It saves an expandable playlist unless a save is already running,
     * cancels the cache task, unbinds both services, unregisters the three receivers and drops
     * views that onStart and refreshPlayerUi look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The blink starts again in onServiceConnected, once onStart binds the player.
        stopTimeBlink();

        // Save the playlist
        if (playlistExpandable && (!Audio485616_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        // Cancel the cache update task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from AudioService
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Disconnect from AudioCacheService
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister AudioServiceReceiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister SetRingtoneReceiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister PlaylistManagerReceiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release cached views
        trackTitleView = null;
        seekBar = null;

        // Clear action bar progress
        stopRefreshAnimation();
    }


    @Override
    protected void onToolbarSwatchReady(final int primary, final int secondary) {
        // -1 means the swatch has no primary color, and the controls background is then left
        // unchanged.
        if (primary != -1) {
            toolbarColor = primary;

            // Set controls background
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The secondary color, or -1, becomes themeColor through applyToolbarColors.
        applyToolbarColors(secondary);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Player connection
     *
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // The binder carries a reference to the service; serviceBinding stays true until
            // onStop.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Update UI based on player state
            refreshPlayerUi();

            // Start blinking if we are in Paused state
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // The blink resumes only when the service is paused on this playlist, matching
                // onStop having stopped it.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If list view needs initialization set it now
            if (playlist != null && audioService != null) {
                // An empty or missing service playlist is replaced with this one. A service
                // already holding the same playlist keeps its instance, which this activity then
                // adopts so changes made through either are seen by both. A service playing a
                // different playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Give the service our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // Service already has a matching playlist, use the service's instance
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // Update the track playing indicator
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Check if we need to autoplay a track
                if (autoPlayTrack >= 0) {
                    // Unlike refreshPlaylistView, this path plays the requested track without
                    // checking what the service is doing.
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    expandPending = false;
                } else if (expandPending) {
                    playTrackAt(0);
                    expandPending = false;
                }
            }

            // The indicators show the saved modes once the service is connected.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the bound flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Audio cache connection
     *
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // The cache file is set before the merge and the sync that follow.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio485616_cache.dat");

            // The cache sync starts here if the playlist is already present.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            // Only the bound flag and the event listener are reset here.
            cacheEventListener = null;
        }
    };

    /**
     * Gets notified of broadcasts from the AudioService and updates the UI accordingly
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts about another playlist are ignored, so the controls only reflect this
            // screen's list.
            String action = intent.getAction();

            // Only show updates for currently playing playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.peldador.kicauburungkutilangribut.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state changed
                String stateStr = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.STATE");
                intent.getIntExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the service's title, the pause button and a time of 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);   // We're preparing to play, show pause button
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and time, and clears the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // Reset elapsed time text and SeekBar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // Playing refreshes the whole player UI, which also starts the progress
                        // loop.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the time until the state changes
                        // again.
                        updatePlayPauseButtons(false);

                        // Start blinking the current time
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.peldador.kicauburungkutilangribut.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the bar and time to the position extra, or 0 if it is missing; nothing
                    // happens while seekBar is null after onStop.
                    int position = intent.getIntExtra("com.peldador.kicauburungkutilangribut.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.peldador.kicauburungkutilangribut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty one is blanked while the service is
                // stopped and the title already reads something other than no_track, so the title
                // Stopped cleared stays clear.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Keep the title cleared while stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if (!"com.peldador.kicauburungkutilangribut.broadcast.TRACK_CHANGED".equals(action)
                    && "com.peldador.kicauburungkutilangribut.broadcast.ERROR".equals(action)) {
                // Display the error message
                String errorMessage = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.ERROR_MESSAGE");

                // Only ERROR broadcasts reach this branch, and a message there replaces the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the Audio Cache Service
     *
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receiver for broadcasts from the SetRingtoneService
     *
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!"com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.peldador.kicauburungkutilangribut.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Gets notified of broadcasts from the PlaylistManager and updates UI accordingly
     *
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // LOADED and EXPANDED both adopt the manager's playlist with the saved repeat and
            // shuffle modes, sync it with the service and refresh the list and indicators. LOADED
            // also saves the list again and refreshes the controls; EXPANDED stops the refresh
            // animation even when no playlist came back.
            if ("com.peldador.kicauburungkutilangribut.Audio485616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should be given the new playlist
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));

                // Get user preferences
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();

                // Get the new playlist
                Playlist managerPlaylist = Audio485616_PlaylistManager.getCurrentPlaylist();

                // Set playlist and repeat and shuffle modes, and update playlist view
                if (managerPlaylist != null) {
                    // updateService was computed before this assignment, so it compares the
                    // service's list with the previous playlist: the service gets the new list
                    // when it has none or held the old one.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the audio service
                    updateServicePlaylist(playlist);

                    // Update the view
                    refreshPlaylistView();

                    // Update shuffle mode indicator
                    updateShuffleIndicator(getSavedShuffleMode());

                    // Update repeat mode indicator
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Inform the service of the new playlist
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refresh the player controls
                    refreshPlayerUi();

                    // Start blinking if we are in Paused state
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.peldador.kicauburungkutilangribut.Audio485616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expanding the resources.
                expandPlaylist();
            } else if ("com.peldador.kicauburungkutilangribut.Audio485616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service should be given the new playlist
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));

                // Get user preferences
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();

                // Get the new playlist
                Playlist managerPlaylist = Audio485616_PlaylistManager.getCurrentPlaylist();

                // Set playlist and repeat and shuffle modes, and update playlist view
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the audio service
                    updateServicePlaylist(playlist);

                    // Update the view
                    refreshPlaylistView();

                    // Update shuffle mode indicator
                    updateShuffleIndicator(getSavedShuffleMode());

                    // Update repeat mode indicator
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Inform the service of the new playlist
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop refresh action animation
                stopRefreshAnimation();
            } else if ("com.peldador.kicauburungkutilangribut.Audio485616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No interaction required, playlist is already in the view
            } else if ("com.peldador.kicauburungkutilangribut.Audio485616.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errStr = intent.getStringExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.STATUS");

                // An error without a status extra is ignored.
                if (errStr == null) return;

                PlaylistStatus status = PlaylistStatus.valueOf(errStr);

                switch (status) {
                    case ERROR_LOADING:
                        // No interaction required
                        break;
                    case ERROR_EXPANDING:
                        // Only a failed expansion needs handling here: it ends the refresh
                        // animation.
                        stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
                        // No interaction required
                        break;
                }
            }
        }
    }

}
