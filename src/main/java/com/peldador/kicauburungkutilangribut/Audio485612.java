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
 * The activity is its own click listener for the music-control buttons and receives the playlist
 * adapter's row clicks and context-menu requests, so all user input on the list and controls
 * arrives at methods of this class.
 */
public class Audio485612 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Holds the toolbar title color handed to onToolbarSwatchReady; it is stored only when that
     * color is not -1, and is then used as the background of the music_controls bar.
     */
    private int toolbarColor;

    private static boolean enabled = true;

    /**
     * Index into ColorNames; -1 means not resolved yet, and onCreate replaces it with the default
     * index. Share falls back to the name at this index when no track text can be built.
     */
    int colorIndex = -1;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached,
     * using the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();


    /**
     * Builds the share text for a track. With a title, the non-empty artist, album and year follow
     * in parentheses, separated by commas. The URI is added after a space when isStream is true.
     * Without a title only the URI is used. For example, title Song, artist A, year 1999 and uri x
     * give Song (A, 1999) x, which is then formatted into the listening_to string. A null track
     * formats an empty string.
     */
    private String buildShareText(AudioItem track) {
        String listeningTo = "";

        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                String trackYear = track.year;

                boolean hasTrackArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasTrackAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasTrackYear = (trackYear != null && trackYear.length() > 0);

                // A title with no artist, album or year is used bare, without the empty
                // parentheses.
                if (hasTrackArtist || hasTrackAlbum || hasTrackYear) {
                    listeningTo += trackTitle + " (";
                    // The first present field opens the list and each later one is prefixed with a
                    // comma, so artist and year without album give "Title (Artist, 1999)".
                    if (hasTrackArtist) {
                        listeningTo += trackArtist;
                        if (hasTrackAlbum)
                            listeningTo += ", " + trackAlbum;

                        if (hasTrackYear)
                            listeningTo += ", " + trackYear;
                    } else if (hasTrackAlbum) {
                        listeningTo += trackAlbum;
                        if (hasTrackYear)
                            listeningTo += ", " + trackYear;
                    } else if (hasTrackYear) {
                        listeningTo += trackYear;
                    }
                    listeningTo += ")";
                } else {
                    listeningTo = trackTitle;
                }

                // For a stream the address is appended so the recipient can open it; files shared
                // this way carry only their text.
                if (track.isStream()) {
                    if (listeningTo.length() > 0)
                        listeningTo += " ";
                    listeningTo += track.uri;
                }
            } else {
                // With an empty or null title the uri is used whether or not the track is a
                // stream.
                if (track.uri != null && track.uri.length() > 0) {
                    listeningTo = track.uri;
                }
            }
        }

        // The listening_to resource wraps the built text, so the result always carries that
        // resource's wording around it.
        listeningTo = getString(R.string.listening_to, listeningTo);

        return listeningTo;
    }

    /**
     * Request code of the ringtone action waiting on a permission, 1 for ringtone, 2 for
     * notification sound and 3 for alarm sound; -1 means nothing is pending. It survives the trip
     * to the system permission dialog or the settings screen and back.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting on a permission; -1 means nothing is pending. It is
     * cleared together with pendingRequestCode on every path that finishes or abandons the
     * request.
     */
    private int pendingTrackIndex = -1;

    /**
     * Second step of the set-sound flow, after write-settings access is known to be present. With
     * storage access it calls setSoundFromItem at once; without it, it either explains the need
     * first or asks the system directly, and the outcome arrives in onRequestPermissionsResult
     * under the same request code.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Save values in case we need them to continue later
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // External storage is required for ringtone files
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without WRITE_EXTERNAL_STORAGE nothing is set here; the work continues only from a
        // permission callback.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted

            // If user has denied this permission previously, explain why we need it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener;
                clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int buttonClicked) {
                        switch (buttonClicked) {
                            // The dialog passes pendingRequestCode, which was set from requestCode
                            // above, so the callback sees the same 1, 2 or 3.
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK button was clicked

                                // Request permission to get external storage access
                                ActivityCompat.requestPermissions(Audio485612.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                // The callback method gets the result of the request
                                break;
                            // Cancel and any other button abandon the request so a later callback
                            // does not act on a stale track index.
                            default:
                                // Cancel button or back arrow was clicked

                                // Clear saved request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener;
                cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel event (probably the back key or back arrow) was received

                        // Clear saved request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // The same listener serves both buttons and switches on which one was pressed.
                showPermissionDialog(permissionText, clickListener, cancelListener);
            } else {
                // Request permission to get external storage access
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // The callback method gets the result of the request
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
                // any other code does nothing.
                case 1:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear saved request
            pendingRequestCode = -1;
            // The request is finished once the sound is set, so the pending values go back to -1.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Completes the write-settings step started by requestWriteSettingsPermission, which launches
     * the system screen with request code 50. If access was granted and a request is still
     * pending, the flow moves on to the storage-permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 50 is handled here; every other result goes straight to the superclass.
        if (requestCode == 50) {
            // Returning from Settings activity

            if (canWriteSettings()) {
                // Permission granted

                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                // Permission not granted

                // Clear saved request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Called for every request code, including 50, so the base activity still sees all
        // results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives the answer to the storage-permission request. Codes 1 to 3 set the saved track as
     * ringtone, notification or alarm sound if the first result is a grant; the track index comes
     * from pendingTrackIndex because the system callback does not carry it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // This callback method is called as the result of a permissions request

        switch (requestCode) {
            case 1:
                // Ringtone request
                //
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Notification sound request
                //
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // Alarm sound request
                //
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Codes this activity did not issue go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear saved request
        pendingRequestCode = -1;
        // Cleared after every code, including unknown ones and denials, so each permission answer
        // is used at most once.
        pendingTrackIndex = -1;
    }

    /**
     * Final step of the set-sound flow. It checks, in order, that external storage is mounted, a
     * playlist exists, the index is valid, the track is not a live stream and, for ringtones only,
     * that the device has telephony; the first failed check shows a toast and stops. On success
     * the work is handed to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSoundFromItem(int trackIndex, int audioType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                // An invalid index leaves selectedItem null, which ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    // Live streams have no fixed file to copy, so they are refused for every sound
                    // type.
                    if (selectedItem.source.isLive()) {
                        // Stream cannot be used as a ringtone
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(audioType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() &&
                            audioType == RingtoneManager.TYPE_RINGTONE) {
                        // Device is not a phone (equivalent to "Is Wi-Fi only")
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        // The folder is passed alongside the item, as asset paths in this list are
                        // relative to it.
                        ringtoneIntent.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_TYPE",
                                audioType);
                        // Runs in the background; its result comes back as a RINGTONE_SET or ERROR
                        // broadcast to SetRingtoneReceiver.
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Device has no external storage
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(audioType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its user-facing name for toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
     * IllegalArgumentException, and the callers in this class only pass those three.
     */
    private String getSoundTypeName(int audioType) {
        int nameId;
        if (audioType != RingtoneManager.TYPE_ALARM) {
            switch (audioType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + audioType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Applies a shuffle mode to both the activity's list and the player service's list, updates
     * the shuffle icon, stores the mode under PLAYLIST_MODE and shows the toast if one is given.
     * Choosing SEQUENTIAL only sets the field on each list; the only reordering call made here is
     * shuffle for SHUFFLE.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = order;

            if (order == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerList = null;
        // The service may hold a different list than this activity, so its list is updated
        // separately.
        if (playerService != null)
            playerList = playerService.getPlaylist();

        if (playerList != null) {
            playerList.shuffleMode = order;

            // The service list is shuffled too, unless matches reports it matches the
            // activity's list, which was shuffled just above. With no activity list it is always
            // shuffled.
            if (order == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !playerList.matches(playlist) : true)) {
               playerList.shuffle();
            }
        }

        // The icon follows the requested mode even when neither list exists yet.
        updateShuffleIcon(order);

        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                // Stored by enum name; getPlaylistOrder reads it back with valueOf, so renaming an
                // enum constant would make old stored values throw there.
                preferencesEditor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                preferencesEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable with the inactive tint, SHUFFLE keeps the current
     * drawable with the active tint, and any other mode resets to the drawable and inactive tint
     * and returns early. Nothing happens if the shuffle button is not in the layout.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode order) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // Starts inactive, so only the SHUFFLE branch changes the tint applied at the end.
            int color = inactiveColor;
            switch (order) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service, on the activity's list and on the repeat icon, then
     * stores it under REPEAT_MODE and optionally toasts. The service is told through its setter
     * while the local list's field is set directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (playerService != null)
            playerService.setRepeatMode(mode);

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one
     * drawable with the active tint, and ALL_TRACKS the plain drawable with the active tint. Any
     * other mode resets to the plain drawable and inactive tint and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The colorPrimary filter set here is replaced by the activeColor filter
                    // applied after the switch.
                    repeatIcon.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" followed by the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Tint for enabled controls and the shuffle and repeat icons when on. Both colors start with
     * the same value; applyThemeColors replaces them from the theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons when off; applyThemeColors derives it from activeColor
     * through the toolbar theme's secondary color.
     */
    private int inactiveColor = -536870913;

    // True if the currently visible playlist can be added to with more items
    private boolean playlistExpandable;

    // True if a track should be played automatically once the player service is bound
    private boolean autoPlayPending;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;

    // ------------------------------------------------------------------------
    // Activity state
    // ------------------------------------------------------------------------
    // Currently loaded playlist
    private Playlist playlist;

    // The player service that we are bound to
    private AudioService playerService;
    // True if the player service is currently bound to this activity
    private boolean serviceBound;
    // True if the player service is in the process of being bound to this activity
    private boolean serviceBinding = false;

    // Cache service that we are bound to
    private AudioCacheService cacheService;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheEventListener cacheEventListener;
    // True if we are bound to the AudioCacheService
    private boolean cacheBound;

    // Playback types
    private PlayerType playbackType = PlayerType.STREAM;

    // ------------------------------------------------------------------------
    // Player features
    // ------------------------------------------------------------------------
    private Toast toast = null;

    /**
     * These four flags gate both the context-menu entries in onCreateTrackContextMenu and their
     * handling in onContextItemSelected, so turning one off removes the entry and ignores the
     * action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    // This flag indicates whether the Share item in the options menu is visible.
    private boolean optionsShareVisible = true;
    // ------------------------------------------------------------------------
    // Blinking
    // ------------------------------------------------------------------------

    private boolean blinkVisible = false;

    // ------------------------------------------------------------------------
    // User Interface
    // ------------------------------------------------------------------------
    // This is a handle so we can update the track info from the media player
    private TextView trackTitleView;
    /**
     * Cached view references are looked up lazily; onStop drops seekBar and trackTitleView so the
     * next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    // This is the UI list of tracks in the current playlist
    protected RecyclerView trackList;

    /**
     * Kept so savePlaybackState can read the first visible row and refreshPlaylistAdapter and the
     * go-to-current menu item can scroll.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the default constructor on the thread that builds the activity, the main
     * thread, so runnables posted to it run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * The refresh menu item whose action view shows progress; null when the menu is not built yet
     * or the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * True when progress should start as soon as onCreateOptionsMenu finds the refresh item; saved
     * and restored across restarts.
     */
    private boolean refreshAnimating;
    /**
     * True when the refresh item belongs in the options menu, which is only for expandable
     * playlists.
     */
    private boolean needsRefresh;

    // True if the track info dialog is showing
    boolean showingTrackInfo;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    // ------------------------------------------------------------------------
    // Broadcast receivers
    // ------------------------------------------------------------------------
    private AudioServiceReceiver audioReceiver;
    /**
     * Local broadcast receivers; each is created and registered in onStart only when null and
     * unregistered and nulled in onStop, so at most one of each is registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // ------------------------------------------------------------------------
    // Broadcast Manager
    // ------------------------------------------------------------------------
    private LocalBroadcastManager broadcastManager;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Comparing it
     * with the no_track string decides whether later updates may overwrite the title, and it is
     * saved and restored across restarts.
     */
    String statusText;

    /**
     * Address of the last stream whose status page failed with a code the metadata listener keeps;
     * isNewPageUrl refuses that address so its next lookup is skipped. Written from the listener's
     * onError, read on the UI thread, and saved under the LastBad7Html key.
     */
    volatile String lastBadPageUrl;

    // Track info
    String trackInfoTitle;
    /**
     * The trackInfo fields are the text of the track info dialog; updateTrackInfoViews shows each
     * one and hides its row when it is empty, and all of them are saved and restored across
     * restarts.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; null until that dialog has been
     * created once.
     */
    private View trackInfoView;

    // Audio track we are getting metadata for
    AudioItem pendingTrack;
    // Task for getting metadata
    TrackInfoTask metadataTask;

    /**
     * Track index to play once both the playlist and the player service are ready, taken from the
     * AutoPlayTrack intent extra; -1 means none. Whichever of refreshPlaylistAdapter and
     * onServiceConnected runs with both ready consumes it.
     */
    private int autoPlayTrack = -1;

    // Handle to a cache sync task
    private CacheSyncTask cacheSyncTask;

    /**
     * Asks the playlist manager service to load the saved list from Audio485612_playlist.json.
     * maxAge is passed in milliseconds, as the extra's name says; onCreate passes 0 while track
     * info is being restored and the default age otherwise. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        // Load the playlist
        Intent intent = new Intent("com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.action.LOAD",
                null, this, Audio485612_PlaylistManager.class);
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME",
                "Audio485612_playlist.json");
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that SetRingtoneService
     * sends after setSoundFromItem starts it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.peldador.kicauburungkutilangribut.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Called from the stream metadata listener with the fetched status-page data. Work is posted
     * to the handler so the dialog calls run on the main thread; it closes progress dialog 3,
     * fills the trackInfo fields and opens info dialog 2.
     */
    private void showTrackInfo(final AudioItem track,
                               final TrackInfo2 info) {
        // The lookup is over once results arrive, so the task reference and pending track are
        // cleared before the UI runs.
        resetTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Two separators leave a blank line between the list title and the now-playing
                    // song, so title Radio and song Tune give Radio, an empty line, then Tune.
                    String divider = System.getProperty("line.separator");

                    // This compares references: only the exact object TrackInfo2.empty() returns
                    // takes the plain-title branch.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = track.title + divider + divider + info.getSongTitle();
                        else
                            trackInfoTitle = track.title;

                        // Builds a five-line block: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate. Any non-zero
                        // online value counts as online.
                        trackInfoShoutcast =
                                getString(info.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + divider +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + divider +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + divider +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + divider +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Status-page data has no artist, album or year, so those rows are emptied and
                    // will be hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    resetTrackInfoScroll();
                    // Set before showDialog so onPrepareDialog(2) passes its check and fills the
                    // views.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewPageUrl(track.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup: the task and its pending track are forgotten.
     */
    private void resetTrackInfo() {
        // Clearing metadataTask here also keeps the progress dialog's cancel listener from
        // cancelling a finished task, because that listener only acts when the reference is
        // non-null.
        metadataTask = null;
        pendingTrack = null;
    }

    /**
     * The track info dialog starts at its top again; onPrepareDialog(2) applies the offset.
     */
    private void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Copies the trackInfo* fields into the track info view; a field without text hides its
     * heading, line and text. Nothing happens before the dialog's view exists.
     */
    private void updateTrackInfoViews() {
        if (trackInfoView == null)
            return;

        // The title row is always shown; an empty or null title shows the track_has_no_title text
        // instead.
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
            titleView.setText(trackInfoTitle != null
                    && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

        // Artist, album, year, status block and description each follow the same rule: a non-empty
        // value shows the heading, divider line and text, and an empty or null one sets all three
        // to GONE so no blank row is left.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null)
                albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
                albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null)
                albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
                albumLine.setVisibility(View.GONE);
            if (albumText != null)
                albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null)
                yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
                yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null)
                yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
                yearLine.setVisibility(View.GONE);
            if (yearText != null)
                yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null)
                shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
                shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null)
                shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
                shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null)
                shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null)
                descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
                descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);

                // The saved scroll offset is applied only on the description path, since that is
                // the long text that can push the dialog into scrolling.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted rather than called directly, so the scroll runs on a later pass of
                    // the message loop, after the new text has been set.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null)
                descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
                descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null)
                descriptionText.setVisibility(View.GONE);
        }
    }

    /**
     * Handles player broadcasts for state, position, now-playing text, track change and errors.
     * Every broadcast is ignored while the service is playing a list other than this activity's,
     * so another screen's playback never changes this one's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Save the broadcast action for reference in the UI
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            // The state arrives as an enum name; Enum.valueOf throws NullPointerException for a
            // missing extra and IllegalArgumentException for an unknown name.
            if ("com.peldador.kicauburungkutilangribut.broadcast.STATE_CHANGED".equals(action)) {
                // Get the player state information returned by the service
                String playbackStateName = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.STATE");
                intent.getIntExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Stopped resets the seek bar and time to zero, shows the play button, stops
                    // blinking and blanks the title, unless the title already shows the no-track
                    // text.
                    case Stopped:
                        // seekBar may have been dropped in onStop, so it is looked up again before
                        // use.
                        if (seekBar == null)
                            seekBar = (SeekBar) Audio485612.this.findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the pause button and the new title with progress at zero
                    // before any position reports arrive.
                    case Preparing:
                        if (playerService != null)
                            setTrackTitle(playerService.getTrackTitle());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // updatePlayerUi reads duration and position from the service and starts the
                    // one-second progress loop.
                    case Playing:
                        // Updates the UI
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts blinking the current time to mark the paused state; the other
                    // states stop it.
                    case Paused:
                        // Updates the UI
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Rows show each track's play state, so the whole list is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = Audio485612.this.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            } else if ("com.peldador.kicauburungkutilangribut.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.peldador.kicauburungkutilangribut.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.peldador.kicauburungkutilangribut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0 )
                    nowPlayingText = getString(R.string.no_track);
                else if (playerService != null &&
                        playerService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.peldador.kicauburungkutilangribut.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.peldador.kicauburungkutilangribut.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED swap in the manager's current
     * list, give it the stored modes, pass it to the player service and redraw the list;
     * NOT_LOADED falls back to expanding from resources; ERROR may end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Save the broadcast action for reference in the UI
            final String action = intent.getAction();

            if ("com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the service has no playlist or is playing the
                // currently loaded playlist
                boolean updateService = !(playerService == null ||
                        (playerService.getPlaylist() != null &&
                                !playerService.getPlaylist().sameAs(playlist)));

                // Use this repeat mode from now on
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // And this shuffle mode
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                // The manager keeps its result in a static slot rather than in the broadcast, so
                // the list is read from there.
                Playlist loadedPlaylist = Audio485612_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes stored in preferences win over whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must come after the field assignment: syncServicePlaylist compares the
                    // service list with the playlist field.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getPlaylistOrder());

                    updateRepeatIcon(getRepeatMode());

                    // Writes the list back, which also puts the modes applied above into the
                    // manager's cached copy.
                    savePlaylist();

                    if (updateService) {
                        // Safe to dereference: updateService is false whenever playerService is
                        // null.
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // A paused service playing this list needs the blink restarted, since the list
                    // swap does not send a new state broadcast.
                    if (playerService != null && isPlayingCurrentPlaylist() &&
                            playerService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays;
                // the result comes back as PLAYLIST_EXPANDED.
                Audio485612.this.expandPlaylist();
            } else if ("com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // True if the service has no playlist or is playing the
                // currently loaded playlist
                boolean updateService = !(playerService == null ||
                        (playerService.getPlaylist() != null &&
                                !playerService.getPlaylist().sameAs(playlist)));

                // Use this repeat mode from now on
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // And this shuffle mode
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist loadedPlaylist = Audio485612_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getPlaylistOrder());

                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }

                // Progress ends even when the manager had no list to hand back.
                Audio485612.this.stopRefreshProgress();
            } else if ("com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; only ERROR_EXPANDING ends the refresh
                // progress, as it is the only failure that follows a shown progress.
                String statusValue = intent.getStringExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio485612.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the player service, keeping the
    // currently playing track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // With no service or no list there is nothing to hand over.
        if (playerService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getLock();

                // The receivers assign the field before calling this method, so this compares the
                // service list with loadedPlaylist itself; an equal list skips the index search.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list that sameAs does not match is left alone. The method
                    // returns without copying the playback state and without handing over the new
                    // list.
                    if (!servicePlaylist.sameAs(loadedPlaylist))
                        return;

                    // Use list index of currently playing item
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(newIndex),
                            playerService.getCurrentItem())) {
                        AudioItem playingItem =
                                playerService.getCurrentItem();
                        if (playingItem != null) {
                            newIndex = loadedPlaylist.indexOf(playingItem);
                            if (newIndex == -1) {
                                newIndex = loadedPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new list's
                    // current index as it was.
                    if (loadedPlaylist.isValidIndex(newIndex))
                        loadedPlaylist.setCurrentIndex(newIndex);
                }

                // Copied so the new list reports the same playing, paused or stopped state as the
                // service.
                loadedPlaylist.playbackState = playerService.getPlaybackState();
            }
            // A service with no list reaches here too and simply receives the new one.
            playerService.setPlaylist(loadedPlaylist);
            playerService.startPosition = 0;
        }
    }

    /**
     * True for a non-null value that differs from lastBadPageUrl. Null always gives false.
     */
    private boolean isNewPageUrl(String uri) {
        return (uri != null && !uri.equals(lastBadPageUrl));
    }

    /**
     * Shows an OK/Cancel dialog for a permission request. Both buttons share one click listener,
     * which tells them apart by the button constant, and the back key or an outside tap goes to
     * the cancel listener; the dialog is created and shown at once.
     */
    private void showPermissionDialog(String message,
                                       DialogInterface.OnClickListener clickListener,
                                       DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Looks up the current-time view on first use and keeps it; nothing is shown if the layout has
     * no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only when the caller reports
     * playing and the service holds this activity's list, so playback of another list still shows
     * play here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isPlayingUs = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) Audio485612.this.findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingUs)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) Audio485612.this.findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingUs)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the player controls from the service. With a bound service playing this list it
     * sets duration, position, time texts, title and buttons and starts the progress loop if
     * playing; otherwise it disables the seek bar and shows zero times and the no-track title.
     */
    private void updatePlayerUi() {
        // Handle to seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingCurrentPlaylist()) {
                // Configure the seek bar
                seekBar.setEnabled(true);

                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());

                    // The title is taken from the service only when nothing else is shown, so an
                    // error message or another status text set earlier stays in place.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(playerService.getTrackTitle());

                    final int currentSeekPos = playerService.getPosition();
                    String currentTimeString;
                    // A position of -1 means the service has none, which is shown as 0:00.
                    if (currentSeekPos != -1) {
                        seekBar.setProgress(currentSeekPos);
                        currentTimeString = TimeFormatter.format(currentSeekPos);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTime(currentTimeString);

                    int duration = playerService.getDuration();
                    // A duration of -1 is shown as 0:00 as well.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second progress loop; progressUpdater keeps reposting while
                    // playing. A loop already running is dropped first, so only one runs.
                    if (playerService.isPlaying()) {
                        // Periodically update the progress
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    // Reset progress
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; it closes over the activity,
                // not over the service instance.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    // When progress changes, set the time view to the matching time
                    public void onProgressChanged(SeekBar changedSeekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek; the setProgress calls made by broadcasts
                        // and the progress loop pass fromUser false and so cause no seek.
                        if (fromUser && playerService != null) {
                            // Seek through the media
                            if (isPlayingCurrentPlaylist())
                                playerService.seekTo(progress);
                            String progressTime = TimeFormatter.format(progress);
                            setCurrentTime(progressTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar touchedSeekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar touchedSeekBar) {
                    }
                });

                updatePlayButtons(playerService.isPlaying());
            } else {
                // Disable the progress bar until we start playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Get the player button images
                updatePlayButtons(false);

                // Set current time and total time
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Set the track title
                setTrackTitle(getString(R.string.no_track));

                // Remove current time view blinking
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) Audio485612.this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * True only when a service is bound, this activity has a playlist, and sameAs reports that
     * the service holds it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return playerService != null && playlist != null &&
                playlist.sameAs(playerService.getPlaylist());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's no-position value of -1, are ignored.
        if (position < 0)
            return;

        // A row tap plays that track through playTrack.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action and the item id
     * carries the row position, so ringtone on row 4 is group 1 with id 4, which
     * onContextItemSelected decodes. Nothing is added for a missing list or an invalid row.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);

                // Track info is offered only when the row has an item, since the info lookup needs
                // it.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is also hidden on devices without telephony, matching the check in
            // setSoundFromItem.
            if (ringtoneAllowed && isPhoneCapable())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the row position set in onCreateTrackContextMenu.
        int position = item.getItemId();
        // If this is the base of a menu item, this method will get an ID of
        // -1 for it. Else it will get this ID
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            // True if the selection is reported for analytics
            boolean logEvent = false;
            switch (item.getGroupId()) {
                case 1:
                    // The set-sound chain runs canWriteSettings, then setSoundWithPermission for
                    // storage, then setSoundFromItem. Without write-settings access the settings
                    // screen comes first, and onActivityResult picks the chain up again.
                    if (ringtoneAllowed) {
                        // Get permission to write system settings if
                        // necessary and then generate ringtone if permitted
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        // Get permission to write system settings if
                        // necessary and then generate notification sound if permitted
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        // Get permission to write system settings if
                        // necessary and then generate alarm sound if permitted
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Share builds its text with buildShareText and uses the ColorNames text when
                // that comes out empty.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            // The share text built for this row is sent to any app that accepts
                            // plain text.
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String listeningTo = buildShareText(track);

                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            ColorNames.getName(this, colorIndex));
                                }

                                // Build an intent to share the text
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                            } else {
                                String errorMessage =
                                        getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String errorMessage = getString(R.string.error_no_playlist);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.source.isLive();
                            // Use getting track info dialog
                            pendingTrack = track;
                            // Dialog 3 is the progress dialog; preparing it starts the lookup for
                            // pendingTrack, which must therefore be set first.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:  // Download to local file and auto-play immediately
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Only cacheable, non-live tracks can be downloaded; other rows ignore
                        // this action.
                        if (track != null && track.isCacheable() && !track.source.isLive()) {
                            // Build pending intent for when file is downloaded
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = track.title;
                            // The player loads this list from its saved file, so it is saved first.
                            savePlaylist();
                            Intent playIntent = new Intent("com.peldador.kicauburungkutilangribut.audio.action.PLAY", null,
                                    Audio485612.this, AudioService.class);
                            playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                                playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYLIST_ID",
                                        currentPlaylist.id);

                            playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio485612_PlaylistManager.getKeyPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.TITLE", trackTitle);

                            // The player also receives a PendingIntent that reloads
                            // Audio485612_playlist.json through the playlist manager.
                            Intent loadIntent = Audio485612_PlaylistManager.createLoadIntent(this,
                                    "Audio485612_playlist.json");
                            playIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Build a pending intent to start the service
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download, with the autoplay PendingIntent, is requested through
                                // a service intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(track.uri, false, true, pendingIntent);
                                } else {
                                    // Start the AudioCacheService
                                    Intent downloadIntent =
                                            new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI",
                                            track.uri);
                                    downloadIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                // Only a started download counts for the event log; a failed
                                // PendingIntent shows a toast instead.
                                logEvent = true;
                            } else {
                                // Pending intent could not be created
                                String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:  // Download to local file
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.source.isLive()) {
                            // Same download as the autoplay case but without a play step; a bound
                            // service is called directly, otherwise a DOWNLOAD intent with
                            // AUTOPLAY false is sent.
                            if (cacheService != null) {
                                cacheService.download(track.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:  // Cancel download
                    // Cancelling needs the bound cache service; without one the action does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:  // Play (downloading to local file if necessary)
                case 15:
                    playTrack(position);
                    logEvent = true;
                    break;
                case 16: // Pause
                    if (playerService != null && playlist != null) {
                        // Pause, stop and reset act on the player only when the service holds this
                        // list and the row is its current track.
                        if (playlist.sameAs(playerService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            playerService.startPosition = 0;
                            playerService.setAutoStart(false);
                            Intent pauseIntent =
                                    new Intent(playerService.getPauseAction(), null, this,
                                            playerService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (playerService != null && playlist != null) {
                        if (playlist.sameAs(playerService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            playerService.startPosition = 0;
                            playerService.setAutoStart(false);
                            Intent stopIntent =
                                    new Intent(playerService.getStopAction(), null, this,
                                            playerService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Reset rewinds the current track in the player and zeroes its cached progress;
                // for any other row only the cached progress is zeroed, which needs the cache
                // service. The list is redrawn only when something changed.
                case 18: // Reset
                    if (playerService != null && playlist != null) {
                        boolean trackChanged = false;
                        if (playlist.sameAs(playerService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            playerService.startPosition = 0;
                            playerService.setAutoStart(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            trackChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            trackChanged = true;
                        }

                        if (trackChanged) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: //Delete downloaded file
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // carries the uri to the service.
                            if (cacheService != null) {
                                cacheService.deleteCached(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
            if (logEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        return handled;
    }

    /**
     * Receives the toolbar colors once they are known; -1 in either argument means that color is
     * not available.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onToolbarSwatchReady(int titleColor, int colorPrimary) {
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null) {
                // The control bar takes the toolbar's title color as its background.
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Runs for every call, so a -1 primary color still makes applyThemeColors resolve one from
        // the theme.
        applyThemeColors(colorPrimary);
    }

    /**
     * Decides the active and inactive control colors and tints the controls with them. A
     * colorPrimary of -1 makes it read the toolbar theme's primary color, and if there is no
     * toolbar theme activeColor keeps its previous value. The inactive color is the theme's
     * secondary color for activeColor when a theme exists, otherwise the same as activeColor.
     */
    private void applyThemeColors(int colorPrimary) {
        int primaryColor;

        if (colorPrimary == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(
                        this, toolbarTheme));
                activeColor = primaryColor;
            }
        } else {
            primaryColor = colorPrimary;
            activeColor = primaryColor;
        }
        // With no toolbar theme the shuffle and repeat icons look the same on and off, as both
        // colors match.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        final ImageView tintPlayButton = (ImageView) findViewById(R.id.play);
        if (tintPlayButton != null) {
            tintPlayButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView tintPauseButton = (ImageView) findViewById(R.id.pause);
        if (tintPauseButton != null) {
            tintPauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView tintTrackTitle = (TextView) findViewById(R.id.track_title);
        if (tintTrackTitle != null) {
            tintTrackTitle.setTextColor(activeColor);
        }

        final TextView tintCurrentTime = (TextView) findViewById(R.id.time_current);
        if (tintCurrentTime != null) {
            tintCurrentTime.setTextColor(activeColor);
        }

        final ImageView tintPrevButton = (ImageView) findViewById(R.id.prev);
        if (tintPrevButton != null) {
            tintPrevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView tintNextButton = (ImageView) findViewById(R.id.next);
        if (tintNextButton != null) {
            tintNextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView tintShuffleIcon =
                (ImageView) findViewById(R.id.indicator_shuffle);
        // The shuffle and repeat icons start inactive here; updateShuffleIcon and updateRepeatIcon
        // switch them to active when their mode is on.
        if (tintShuffleIcon != null) {
            tintShuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView tintRepeatIcon =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (tintRepeatIcon != null) {
            tintRepeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView tintTotalTime = (TextView) findViewById(R.id.time_total);
        if (tintTotalTime != null) {
            tintTotalTime.setTextColor(activeColor);
        }
    }

    /**
     * Asks the playlist manager service to save the current list to Audio485612_playlist.json. The
     * intent carries only the file name; the list itself is handed over through the manager's
     * static current-playlist slot, which is set before the service starts. The result comes back
     * as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        // Build the intent
        Intent intent;
        intent = new Intent("com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.action.SAVE",
                null, this, Audio485612_PlaylistManager.class);
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME",
                "Audio485612_playlist.json");

        // Save current playlist in Audio485612_PlaylistManager class cache
        Audio485612_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the service
        startService(intent);
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, which is separate from the
     * activity's own preferences used for scroll and playback state.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.peldador.kicauburungkutilangribut.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored. Enum.valueOf either returns a
     * constant or throws, so the fallback to the list, the service or OFF runs only when
     * getAudioPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Use this repeat mode from now on
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            String repeatModeName = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored; as with getRepeatMode, the
     * later fallbacks run only when getAudioPrefs returns null.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        // Use this shuffle mode from now on
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            String shuffleModeName = preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes into this activity's own preferences (getPreferences with MODE_PRIVATE).
     * The shuffle and repeat settings live separately in getAudioPrefs. listIndex is read back by
     * refreshPlaylistAdapter to restore the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Get index of first visible track if we have one
            int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example during a scroll, and is saved as the
            // top row.
            if (firstVisibleTrack == -1)
                firstVisibleTrack = 0;

            // Save the index of first visible track
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleTrack);

                    if (playlist != null) {
                        // Save the player state
                        editor.putString("playerState",
                                playlist.playbackState.name());

                        // Save the current track
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
         }
    }

    /**
     * One step of the progress loop: copies the service position to the seek bar and time view,
     * then reposts itself one second later while the service is playing. Once playback stops the
     * loop ends, and updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int seekPosition = playerService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        // setProgress clamps -1 to 0, so the bar goes to its start while the time
                        // shows 0:00.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        // Periodically update the progress
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        // This screen is a list, not a detail screen.
        return false;
    }

    /**
     * Connection to the player service. On connect it refreshes the controls, restarts the pause
     * blink if needed, shares this activity's list with the service and runs a pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get reference to the service class
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through serviceRef; the null checks below cover a get
            // that returns null.
            playerService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updatePlayerUi();

            if (playerService != null && isPlayingCurrentPlaylist() &&
                    playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                // An empty service takes this activity's list, with autostart off so it does not
                // begin playing by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoStart(false);
                } else if (playlist.sameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    playerService.startPosition = 0;
                    playerService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track from the intent wins over the generic auto-play, which starts
                // at row 0; both requests are used up.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Get the current playlist order and update the shuffle button
            updateShuffleIcon(getPlaylistOrder());

            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; onStart binds again when the flag and serviceBinding
            // are both false.
            serviceBound = false;
         }
    };

    /**
     * Connection to the cache service. It points the service at audio_cache.dat, calls
     * mergeAndDelete with this activity's own cache file name, and starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get reference to the service class
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio485612_cache.dat");
            // Runs only if the playlist is already loaded; otherwise refreshPlaylistAdapter starts
            // the sync once the list arrives.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheEventListener = null;
        }
    };

    /**
     * Starts a cache sync pass once both the playlist and the cache service are there; a pass
     * still running for an earlier list is cancelled.
     */
    private void startCacheSync() {
        if (playlist == null || cacheService == null)
            return;
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Background pass that brings each track's cache record in line with the files on disk and
     * with the player. It reads the activity's fields from the worker thread and reports whether
     * any record changed so the UI thread can redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by startCacheSync before execute.
         */
        Audio485612 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Sync the cache with the current playlist
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoEnable = CacheSettings.isCacheEnabled();
                boolean queue = CacheSettings.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    boolean playingCurrentList = activity.playlist.sameAs(
                            activity.playerService.getPlaylist());
                    // When another list is playing, tracks are compared against AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = playingCurrentList ?
                            activity.playerService.getCurrentItem() : AudioItem.empty();

                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        // Cancellation from onStop or a newer sync is checked once per track, so a
                        // long list stops early.
                        if (isCancelled())
                            break;
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean playerTrack = track.isSameTrack(currentItem);
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // The downloaded flag survives only when caching is enabled and
                                // the file exists; caching off with the file present, or on with
                                // it missing, both clear the flag.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        if (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())
                                            fileExists = true;
                                    }

                                    if (!(autoEnable && fileExists)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        if (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())
                                            fileExists = true;
                                    }

                                    if (autoEnable && fileExists)
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued tracks are downloaded now when auto-download is on,
                                // skipping live and non-cacheable tracks.
                                if (queue && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive())
                                        activity.cacheService.download(track.uri);
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrentList || !playerTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's own track mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the
                            // record as it is.
                            if (playingCurrentList && playerTrack) {
                                CacheItem.CacheState status = CacheItem.CacheState.NONE;
                                if (activity.playerService.isPlaying()) {
                                    status = activity.playerService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.playerService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                if (status != CacheItem.CacheState.NONE) {
                                    activity.cacheService.setStatus(uri, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled())
                            break;
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        if (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())
                                            fileExists = true;
                                    }
                                    if (!(autoEnable && fileExists)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = cacheItem.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            if (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())
                                                fileExists = true;
                                        }

                                        if (autoEnable && fileExists)
                                            activity.cacheService.setDownloaded(uri, true);
                                        else
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;

            // Runs on the UI thread; the list is redrawn only when a record changed and the task
            // was not cancelled meanwhile.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Blinks the current-time view while paused. Each tick sets the view to the opposite of what
     * it showed, starting with invisible since blinkVisible starts false, and does nothing while
     * the view is not cached.
     */
    private BlinkController blinkTimer =
          new BlinkController(new Runnable() {
              @Override
              public void run() {
                  if (Audio485612.this.currentTimeView != null) {
                      Audio485612.this.currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                      blinkVisible = !blinkVisible;
                  }
              }
          });

    /**
     * Stopping leaves the time visible, whatever phase the blink was in; nothing happens while
     * currentTimeView is not cached.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M apps could write system settings without asking, so those versions report
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing telephony service is treated as a phone.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                phoneCapable = false;
        }
        return phoneCapable;
    }

    /**
     * First step for devices that need write-settings access. It saves the request, explains the
     * need in a dialog and, on OK, opens this app's page in the system write-settings screen with
     * request code 50, whose result onActivityResult handles. Cancel or back drops the saved
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Save values in case we need them to continue later
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String permissionText =
                this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener;
        clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int buttonClicked) {
                switch (buttonClicked) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK button was clicked

                        // Request permission to modify system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                         intent.setData(Uri.parse("package:com.peldador.kicauburungkutilangribut"));
                        Audio485612.this.startActivityForResult(intent, 50);

                        // The callback method gets the result of the request
                        break;
                    default:
                        // Cancel button or back arrow was clicked

                        // Clear saved request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener;
        cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                // Cancel event (probably the back key or back arrow) was received

                // Clear saved request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(permissionText, clickListener, cancelListener);
    }

    /**
     * Shows refresh progress in the menu item's action view when the menu exists; otherwise it
     * records that onCreateOptionsMenu should start it once the item is found.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Ends refresh progress and clears the pending-start flag, so a later menu build does not
     * start it again.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    /**
     * Plays the track at trackIndex. The index is set on the list first, so the service receives
     * the list with the right current track, then a play intent carries the same index. Without a
     * service, or without an adapter item at that index, only the list's index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;
                playerService.setAutoStart(false);

                Intent intent =
                        new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropped so the next setTrackTitle looks the title view up again.
                trackTitleView = null;
                // A service reference can outlive its binding after onStop, so the bind is made
                // again here when needed.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The manager's static
     * slot is seeded with a list carrying the fixed id, the stored modes and this class's name;
     * the intent passes the four array ids, the file name and a request to save after expanding.
     * Refresh progress shows until PLAYLIST_EXPANDED or an ERROR broadcast ends it.
     */
    private void expandPlaylist() {
        // Expand the playlist
        Intent intent = new Intent("com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio485612_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio485612/playlist_917309_782713_485612";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio485612_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio485612_track_files);
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio485612_track_titles);
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio485612_track_descriptions);
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio485612_track_types);
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.FILENAME",
                "Audio485612_playlist.json");
        intent.putExtra("com.peldador.kicauburungkutilangribut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The text is recorded in statusText before the view lookup, so it is kept for saved state and
     * later checks even if the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, restores the
     * saved scroll row, runs any pending auto-play and starts a cache sync. Nothing happens before
     * trackList exists.
     */
    private void refreshPlaylistAdapter() {
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio485612));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll the list to previous position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row saved by savePlaybackState; 0 when none was
            // saved.
            int lastVisibleTrackIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastVisibleTrackIndex);
            }
        }

        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean listChanged = !playlist.sameAs(playerService.getPlaylist());
                // && binds tighter than ||. Play happens if the service is stopped, or if it is
                // paused and holds a different list. A paused service on the same list is not
                // restarted. The auto-play request is used up either way.
                if (playerService.isStopped() || playerService.isPaused() && listChanged) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean listChanged = !playlist.sameAs(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && listChanged) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        // Every new list gets a fresh sync, cancelling any pass still running for the previous
        // one.
        startCacheSync();
    }

    /**
     * Sets up the controls and the list, restores saved dialog and status state, reads the
     * auto-play request, then either starts loading an expandable list through the manager or
     * builds a fixed list from resources at once. It ends by loading the ad, reading the rotation
     * and applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio485612_activity_title);

        // Inflate music controls if necessary
        ViewStub stub = (ViewStub) Audio485612.this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep the id of its own root view.
            stub.setInflatedId(View.NO_ID);
            // A null result from inflate hides the stub so no empty space is left.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Handle to the play button
        if (playButton == null)
            playButton = (ImageButton) Audio485612.this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) Audio485612.this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Handle to the previous button
        final ImageButton prevButton = (ImageButton) Audio485612.this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        // Handle to the next button
        final ImageButton nextButton = (ImageButton) Audio485612.this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Handle to the shuffle button
        final ImageButton shuffleButton =
                (ImageButton) Audio485612.this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        // Handle to the repeat button
        final ImageButton repeatButton =
                (ImageButton) Audio485612.this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Initialize the track list
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        trackList.setLayoutManager(layoutManager);

        // -1 means the color index is not resolved yet.
        if (colorIndex == -1)
            colorIndex = ColorNames.getDefaultIndex(this);

        // True if track info was showing or being fetched before the restart
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Either the info dialog was open or a lookup was in progress; both count as restoring
            // track info.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadPageUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null pending track means dialog 3 was open mid-lookup.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown right away, before any player broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading, no second load is started; the flags are set and its
        // broadcast will deliver the list.
        if (!Audio485612_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio485612_track_types, R.array.Audio485612_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Load the playlist
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? Audio485612_PlaylistManager.DEFAULT_MAX_AGE : 0L;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio485612/playlist_917309_782713_485612";
                // A fixed list is built synchronously from the four resource arrays and shown at
                // once, with no manager round trip.
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio485612_track_files,
                        R.array.Audio485612_track_titles,
                        R.array.Audio485612_track_descriptions,
                        R.array.Audio485612_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With saved state the flags restored above are kept; only a fresh start recomputes
            // them.
            if (savedInstanceState == null)
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio485612_track_types, R.array.Audio485612_track_files);
            if (Audio485612_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the advertisement
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
        // may apply them again later.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        // The activity's layout; the views looked up throughout this class come from it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio485612_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same container used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles the control buttons. Play hands the service this list and plays its current track;
     * pause and stop send service actions; previous and next go through the service when it plays
     * this list and otherwise only move the list's cursor; shuffle toggles and repeat cycles its
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (playerService != null) {
                    // The service is given this list first, so the index sent below refers to it.
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;

                    Intent intent =
                        new Intent(playerService.getPlayAction(), null, this,
                                playerService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.peldador.kicauburungkutilangribut.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (playerService != null) {
                    Intent intent =
                        new Intent(playerService.getPauseAction(), null, this,
                                playerService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (playerService != null) {
                    Intent intent =
                        new Intent(playerService.getStopAction(), null, this,
                                playerService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays another list, the cursor of this list moves and the rows
                // redraw, but nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    // Previous track
                    Intent intent =
                        new Intent(playerService.getPreviousAction(), null, this,
                                playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Next track
                    Intent intent =
                        new Intent(playerService.getNextAction(), null, this,
                                playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Only SEQUENTIAL switches to SHUFFLE; any other stored mode switches back to
                // SEQUENTIAL.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                switch (repeatMode) {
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the dialog, status and refresh state that onCreate reads back under the same keys;
     * renaming a key here must be matched there.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only while a lookup is pending; onCreate takes its presence to mean the lookup
        // should resume.
        if (pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);

        savedInstanceState.putString("LastBad7Html", lastBadPageUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded for this configuration change; onPause sets it back to false.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items and, if progress was
     * waiting for the refresh item, starts it now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the share item on the menu
        if (optionsShareVisible) {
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
        // The refresh item is kept only for expandable lists and is where startRefreshProgress
        // shows its action view.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens, so changes made with the buttons show up here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle item view
        MenuItem shuffleAudioItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleAudioItem != null) {
            SubMenu shuffleSubmenu = shuffleAudioItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem onOffItem = shuffleSubmenu.findItem(getPlaylistOrder() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (onOffItem != null)
                    onOffItem.setChecked(true);
            }
        }

        // Update repeat item view
        MenuItem repeatAudioItem = menu.findItem(R.id.repeat_mode);
        if (repeatAudioItem != null) {
            SubMenu submenu = repeatAudioItem.getSubMenu();
            if (submenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    // Any other repeat mode is shown as Off.
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem offSingleAllItem = submenu.findItem(menuItemId);
                if (offSingleAllItem != null)
                    offSingleAllItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Share builds text from the player or the list, stop stops the
     * service, refresh saves the scroll row and re-expands the list, shuffle and repeat entries
     * set modes, and go-to-current scrolls to the list's current track. Items not handled here go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String listeningTo = "";
            // The share text prefers the service's current track, skipping the no-track text. It
            // then falls back to the playlist's current track, and finally to a text built from
            // ColorNames.getName.
            if (playerService != null && playerService.hasTrack()) {
                String playerTitle = playerService.getTrackTitle();

                if (playerTitle != null && playerTitle.length() > 0 &&
                        !playerTitle.equals(getString(R.string.no_track)))
                    listeningTo = getString(R.string.listening_to, playerTitle);

                // A streaming item adds its address after the title text, as buildShareText does
                // for list items.
                AudioItem currentItem = playerService.getCurrentItem();
                if (currentItem != null && currentItem.isStream()) {
                    if (listeningTo.length() > 0)
                        listeningTo += " ";
                    listeningTo += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem track = playlist.getCurrentItem();
                listeningTo = buildShareText(track);
            }

            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to,
                        ColorNames.getName(this, colorIndex));
            }

            // Send the content
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);

            handled = true;
        } else if (itemId == R.id.stop) {
            if (playerService != null) {
                Intent intent =
                        new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll row is saved first so refreshPlaylistAdapter can restore it after the new
            // list arrives.
            savePlaybackState();
            expandPlaylist();
            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat changes from the menu need a loaded list; without one they fall through to
            // the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Binds the player and cache services, registers the three local receivers and refreshes the
     * controls. onStop undoes each step, so the two must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies without recreating the activity.
        playbackType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while the first is still connecting.
        if (!serviceBound && !serviceBinding) {
            // Bind the player service
            serviceBinding = true;
            Intent intent = new Intent("com.peldador.kicauburungkutilangribut.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.peldador.kicauburungkutilangribut.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service beside the player; its connection chooses the cache file.
        if (!cacheBound) {
            Intent intent = new Intent("com.peldador.kicauburungkutilangribut.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            // The flag follows bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the broadcast receivers
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldador.kicauburungkutilangribut.broadcast.STATE_CHANGED");
            filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.POSITION_CHANGED");
            filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.TRACK_CHANGED");
            filter.addAction("com.peldador.kicauburungkutilangribut.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
                if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldador.kicauburungkutilangribut.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.peldador.kicauburungkutilangribut.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.peldador.kicauburungkutilangribut.Audio485612.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before the service connects, so the controls first show their unbound state and are
        // filled in by onServiceConnected.
        updatePlayerUi();
    }

    /**
     * For expandable lists, returning to the screen reloads the list: an expanded list is expanded
     * again and a saved one is loaded if recent enough. Other manager states start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio485612_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio485612_PlaylistManager.DEFAULT_MAX_AGE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row and play state are saved every time the screen leaves the foreground.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
     * both services, unregisters the receivers and drops cached views. The player reference itself
     * is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The blink starts again in onServiceConnected, once onStart binds the player.
        stopBlinking();

        if (playlistExpandable && !Audio485612_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still connecting is undone too, so it cannot connect after the screen stopped.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forgotten so updatePlayerUi and setTrackTitle look them up again after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running metadata lookup is cancelled so it does not report to a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;

        playerService = null;

        super.onDestroy();
    }

    /**
     * Builds dialog 2, the track info dialog, and dialog 3, the indeterminate progress shown while
     * metadata is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so updateTrackInfoViews and onSaveInstanceState can reach the dialog's
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog is not reopened
                                // after a restart.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the task only if it is still
                        // running, then forgets the track and removes the dialog so the next
                        // lookup builds it afresh.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default :
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Opening dialog 2 without showingTrackInfo, or before its view exists, leaves the
                // views as they were.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                updateTrackInfoViews();
                break;

            case 3:
                // Dialog 3 both shows progress and starts the fetch. Live streams use
                // MetadataTask, but only when isNewPageUrl accepts the URI; otherwise an
                // empty result is shown at once. Assets are opened through the AssetManager, and
                // anything else goes to FileInfoTask. metadataTask is kept so onDestroy and the
                // progress dialog's cancel can stop it.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.source.isLive()) {
                        if (isNewPageUrl(track.uri)) {
                            pendingTrack = track;
                            MetadataTask.Listener listener = new MetadataTask.Listener() {
                                /**
                                 * Only codes -3 and -1 keep the stream's uri as the last bad one,
                                 * so that its next lookup is skipped. Every other code is ignored.
                                 */
                                @Override
                                public void onError(String url, int code) {
                                    // The failed address is remembered; isNewPageUrl then skips
                                    // that stream's status page on the next lookup.
                                    if (code == MetadataTask.NOT_A_STATUS_PAGE ||
                                            code == MetadataTask.UNREACHABLE)
                                        lastBadPageUrl = url;
                                }

                                @Override
                                public void onMetadata(TrackInfo2 info) {
                                    // Runs showTrackInfo, which posts the UI work to the handler.
                                    showTrackInfo(track, info);
                                }
                            };
                            MetadataTask streamTask = new MetadataTask(listener);
                            metadataTask = streamTask;
                            // The stream address is the task's only input.
                            streamTask.execute(new String[]{track.uri});
                        } else {
                            // A stream whose status page failed last time shows only its title
                            // and description; every other field is blank.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    resetTrackInfo();
                                    resetTrackInfoScroll();
                                    trackInfoTitle = track.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    updateTrackInfoViews();
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    } else {
                        // Re-stored so onSaveInstanceState can resume this lookup after a restart.
                        pendingTrack = track;
                        // Fills the track info fields from the file's tags and shows dialog 2
                        // after removing dialog 3. Without tags, artist, album and year are
                        // blank.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                removeDialog(3);
                                resetTrackInfo();
                                trackInfoTitle = track.title;
                                trackInfoArtist = tags != null ? tags.artist : "";
                                trackInfoAlbum = tags != null ? tags.album : "";
                                trackInfoYear = tags != null ? tags.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = track.description;
                                updateTrackInfoViews();
                                showingTrackInfo = true;
                                resetTrackInfoScroll();
                                showDialog(2);
                            }
                        };
                        if (track.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try {
                                String fileName = track.uri;
                                // Asset uris are relative to the list's folder. Example: folder
                                // audio and uri a.mp3 open audio/a.mp3; an empty or null folder
                                // opens a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                AssetFileDescriptor assetFD = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{assetFD});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                resetTrackInfo();
                                handler.post(trackInfoFailed);
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // No pending track means there is nothing to look up, so the progress closes
                    // with the failure toast.
                    handler.post(trackInfoFailed);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends a lookup that got nothing: the progress dialog goes and a toast says so.
     */
    private final Runnable trackInfoFailed = new Runnable() {
        @Override
        public void run() {
            removeDialog(3);
            Toast.makeText(Audio485612.this, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    };

    /**
     * One Toast is reused, so messages sent in quick succession replace the shown text rather than
     * queueing behind each other. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
