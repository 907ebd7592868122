/*
 * Keeps the in-memory cache map of audio items for one current cache file and drives background
 * services through local broadcasts: AudioCacheLoader reads cache files, AudioCacheSaver writes
 * them, FileDownloader fetches audio and AudioCacheUpdater records downloads that belong to
 * another cache file. The four inner receivers turn those services' results into updates of
 * cacheMap, the bookkeeping fields and the service's own outgoing broadcasts. A static registry
 * maps cache file names to AudioCacheMap objects, so a map is handed to the loader and saver by
 * name rather than by reference. startDownload counts each started download in activeDownloads and
 * downloadingSet and keeps the service in the foreground; when the count falls back to zero, the
 * map is saved if lastChangeTime is newer than lastSaveTime and the foreground notification is
 * removed. Receivers must be registered by onCreate before any request arrives, and onDestroy
 * unregisters them before it clears cacheMap.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements
        CacheEventListener {
    /**
     * Registry of cache maps by cache file name, static so that it is shared across service
     * instances. It stays null until the first putCacheMap, and getCacheMap returns null until
     * then.
     */
    private static Map<String,AudioCacheMap> audioCacheMaps = null;

    /**
     * A null or empty path is ignored. A non-null map replaces the entry for the path, and a null
     * map removes it. For example, putCacheMap("a", null) drops "a" instead of storing null.
     */
    static public void putCacheMap(String cacheFilePath,
                                   AudioCacheMap cacheMap
    ) {
        if ( null == cacheFilePath || 0 >= cacheFilePath.length() ) {
            return;
        }

        // The map is created on first use. ConcurrentHashMap rejects null keys and values, which
        // is why a null cacheMap is turned into remove below instead of put.
        if ( null == audioCacheMaps ) {
            audioCacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
        }

        if ( null != audioCacheMaps ) {
            if ( null != cacheMap ) {
                audioCacheMaps.put(cacheFilePath,cacheMap);
            } else {
                audioCacheMaps.remove(cacheFilePath);
            }
        }
    }

    /**
     * Returns null for a null or empty path, while the registry has not been created yet, or when
     * the path has no entry.
     */
    static public AudioCacheMap getCacheMap(String cacheFilePath) {
        if ( null != cacheFilePath && 0 < cacheFilePath.length() ) {
            if ( null != audioCacheMaps ) {
                return audioCacheMaps.get(cacheFilePath);
            }
        }
        return null;
    }

    /**
     * Handles results from AudioCacheLoader. Each action has two modes. With MERGE_AND_DELETE
     * (requests from mergeAndDelete) the loaded file is folded into the current map. Without it
     * (requests from loadFile) the loaded file becomes the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.peldador.kicauburungkutilangribut.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String fileName = intent
                        .getStringExtra(EXTRA_FILENAME);
                if ( null != fileName && 0 < fileName.length() ) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.peldador.kicauburungkutilangribut.extra.MERGE_AND_DELETE",false);
                    // Merge-and-delete: the loaded map absorbs the current map, takes its place
                    // under currentFileName, and the old file is then deleted and marked as not
                    // found.
                    if(mergeAndDelete) {
                        boolean deleted = false;
                        if ( 0 < fileName.length() ) {
                            // A file equal to the current one is skipped, because the steps below
                            // would delete the file that is being used.
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap mergeMap = AudioCacheService.getCacheMap(fileName);
                                if(null != mergeMap) {
                                    if(null != mergeMap) {
                                        mergeMap.deleteListener = deleteListener;
                                        mergeMap.statusListener = statusListener;
                                        // The identity check keeps a map from being merged with
                                        // itself when the registry already holds the current map
                                        // under this name.
                                        if ( mergeMap != cacheMap ) {
                                            if ( null != cacheMap ) {
                                                mergeMap.merge(cacheMap);
                                            }
                                        }
                                        // The loaded map now becomes the service's map. It is
                                        // registered under the current file name, so the next save
                                        // writes the merged content to the current file.
                                        cacheMap = mergeMap;
                                        AudioCacheService.putCacheMap(
                                                currentFileName,cacheMap);
                                    }

                                    // getFileStreamPath resolves the bare name inside the app's
                                    // private files directory, the same place the loader reads
                                    // from by name.
                                    File file = AudioCacheService.this.getFileStreamPath(fileName);
                                    String filePath = file.getAbsolutePath();

                                    if (file.exists()) {
                                        // The deletion runs in a FileDeleteTask and its result is
                                        // ignored. The file is marked as not found below whether
                                        // or not the deletion succeeds.
                                        FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                                new FileDeleteTask.DeleteCallback() {
                                                    @Override
                                                    public void onResult(boolean result) {
                                                    }
                                                }
                                        );
                                        fileDeleteTask.execute(filePath);
                                    }
                                    // The preference flag makes later mergeAndDelete calls skip
                                    // this file, so it is merged at most once.
                                    markNotFound(AudioCacheService.this,fileName);
                                    if ( null != fileName && 0 < fileName.length() ) {
                                        if ( null != audioCacheMaps ) {
                                            // Only the old name's registry entry is dropped. The
                                            // merged map stays registered under currentFileName.
                                            audioCacheMaps.remove(fileName);
                                        }
                                    }
                                    deleted = true;
                                }
                            }
                        }
                        // Stamping lastChangeTime makes isChanged true, so the merged result is
                        // written by the next saveIfChanged or by an ACTION_SAVE_CACHE that uses
                        // ONLY_IF_CHANGED.
                        if ( deleted ) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A normal load is applied only if the file is still current; a result for
                        // a file that has since been replaced is dropped. setCurrentCache picks up
                        // whatever map the registry now holds for the name and, if that map
                        // differs from the current one, merges the current map into it, so items
                        // recorded while the load ran are kept. loadingFileName is cleared only
                        // after this call: if the registry has no entry, setCurrentCache calls
                        // loadFile again, and the still-matching loadingFileName makes that call a
                        // no-op.
                        if ( fileName.equals(currentFileName) ) {
                            setCurrentCache(fileName,true);
                            if ( fileName.equals(pendingFileName) ) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ( "com.peldador.kicauburungkutilangribut.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ( null != fileName && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ( "com.peldador.kicauburungkutilangribut.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.peldador.kicauburungkutilangribut.extra.MERGE_AND_DELETE",false);
                // A failed merge-and-delete load produces no broadcast and no not-found mark, so a
                // later mergeAndDelete call requests the same file again.
                if ( mergeAndDelete ) {
                    // NOP
                } else {
                    if ( null != fileName && fileName.equals(loadingFileName) ) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ( "com.peldador.kicauburungkutilangribut.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.peldador.kicauburungkutilangribut.extra.MERGE_AND_DELETE",false);
                // Only a missing file sets the not-found flag in merge mode. mergeAndDelete then
                // stops requesting it.
                if ( mergeAndDelete ) {
                    markNotFound(AudioCacheService.this,fileName);
                } else {
                    if ( null != fileName && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save started by startSaver. Every outcome clears
     * savingFileName, which lets startSaver accept that name again, and then starts a pending load
     * if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.peldador.kicauburungkutilangribut.AudioCacheSaver.broadcast.SAVED".equals(action) ) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ( null != fileName && fileName.equals(savingFileName)) {

                    // lastSaveTime takes the start time, not the finish time. Example: the save
                    // starts at 100, a status change at 150 sets lastChangeTime to 150, and the
                    // save finishes at 200. lastSaveTime becomes 100, and isChanged (150 > 100)
                    // still reports the unsaved change.
                    lastSaveTime = saveStartTime;

                    Intent responseIntent = new Intent();
                    responseIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra(EXTRA_FILENAME,fileName);
                    localBroadcastManager.sendBroadcast(responseIntent);

                    savingFileName = "";
                    if ( null != pendingFileName && 0 < pendingFileName.length() ) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ( "com.peldador.kicauburungkutilangribut.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Cancel and error leave lastSaveTime unchanged, so isChanged stays true and the
                // next saveIfChanged tries again.
                if ( null != fileName && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    savingFileName = "";
                    if ( null != pendingFileName && 0 < pendingFileName.length() ) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ( "com.peldador.kicauburungkutilangribut.AudioCacheSaver.broadcast.ERROR".equals(action) ) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ( null != fileName && fileName.equals(savingFileName) ) {
                    broadcastError();

                    savingFileName = "";
                    if ( null != pendingFileName && 0 < pendingFileName.length() ) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is applied to cacheMap when it is tagged with the
     * current file or when the current map already holds the URI. Events that end a download
     * (DOWNLOADED, CANCELLED, ERROR) also count activeDownloads down and may leave the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String audioCacheFilePath = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // true when the download belongs to the currently active cache file
            final boolean isCurrentFile =
                    null != audioCacheFilePath &&
                            audioCacheFilePath.equals(currentFileName);

            if ( "com.peldador.kicauburungkutilangribut.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                final String fileUri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                // On DOWNLOADING, addDownloading has no effect for a URI that startDownload
                // already added, because downloadingSet is a set.
                if ( null != fileUri && 0 < fileUri.length() && ( isCurrentFile || cacheMap.contains(fileUri) ) ) {
                    final String filePath = intent
                            .getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fileUri,CacheItem.CacheState.DOWNLOADING);
                    addDownloading(fileUri);
                    broadcastDownloading(fileUri, filePath);
                }
            }

            if ( "com.peldador.kicauburungkutilangribut.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                final String fileUri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                if ( null != fileUri && 0 < fileUri.length() ) {

                    if ( isCurrentFile || cacheMap.contains(fileUri) ) {
                        final String filePath = intent
                                .getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setDownloaded(fileUri, true);
                        cacheMap.setStatus(fileUri,CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is sent only after the map marks the file
                        // downloaded. A cancelled PendingIntent is ignored, so playback is simply
                        // skipped.
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
                        if(autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if(null != pendingIntent) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // NOP
                                }
                            }
                        }
                        // isCounted has to be computed before the key is removed from downloadingSet.
                        // Otherwise isDownloading would already return false and activeDownloads
                        // would never be decremented for this download.
                        boolean isCounted = isCurrentFile || isDownloading(fileUri);
                        // downloadingSet is reset to null once it is empty. isDownloading treats
                        // null as empty, and addDownloading creates a new set when needed.
                        if (null != downloadingSet) {
                            downloadingSet.remove(fileUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(fileUri,filePath);
                        // The counter is clamped at zero and the last finished download triggers
                        // the save. Example: with two downloads running, the first completion
                        // moves the counter 2 to 1 and the service stays in the foreground; the
                        // second moves it 1 to 0, saves if changed, and stopForeground(true)
                        // removes the notification.
                        if(isCounted) {
                            --activeDownloads;
                            if (0 >= activeDownloads) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if ( !isCurrentFile && null != audioCacheFilePath &&
                            0 < audioCacheFilePath.length() &&
                            null != fileUri &&
                            0 < fileUri.length()
                            ) {
                        // This also runs when the block above has already handled the key because
                        // the current map contains it; then both the current map and the tagged
                        // file record the download.
                        final String filePath = intent.getStringExtra(
                                EXTRA_TO_PATH);
                        if ( null != filePath && 0 < filePath.length() ) {
                            Intent updaterIntent = new Intent(
                                    "com.peldador.kicauburungkutilangribut.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All original extras are copied so the autoplay flag and the
                            // PendingIntent travel with the request. The key and path are then
                            // added under the updater's own extra names.
                            if(null != intent) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(
                                    EXTRA_AUDIO_CACHE_FILENAME,
                                    audioCacheFilePath
                            );
                            updaterIntent.putExtra(
                                    "com.peldador.kicauburungkutilangribut.extra.KEY",
                                    fileUri
                            );
                            updaterIntent.putExtra(
                                    "com.peldador.kicauburungkutilangribut.extra.PATH",
                                    filePath
                            );

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // PROGRESS only updates the shared notification; the map and counters are untouched.
            // It reuses the notification id passed to startForeground, so the existing foreground
            // notification is updated in place.
            if ( "com.peldador.kicauburungkutilangribut.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                final String fileUri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                if ( null != fileUri && 0 < fileUri.length() ) {
                    if ( isCurrentFile || cacheMap.contains(fileUri) ) {
                        long progressBytes = intent.getLongExtra(
                                "com.peldador.kicauburungkutilangribut.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.peldador.kicauburungkutilangribut.extra.TOTAL_BYTES", 0);
                        final String filePath = intent
                                .getStringExtra(EXTRA_TO_PATH);

                        // The text shown is the part after the last '/' or, failing that, the last
                        // '\'. Example: "/data/files/cache/abc.mp3" gives "abc.mp3", and a path
                        // with no separator is shown whole.
                        String fileName = "";
                        if ( null != filePath ) {
                            final String s = (null == filePath) ? "" : filePath;
                            int slashIndex = s.lastIndexOf('/');
                            if (0 > slashIndex) {
                                slashIndex = s.lastIndexOf('\\');
                            }
                            if (0 <= slashIndex) {
                                fileName = s.substring(1 + slashIndex);
                            } else {
                                fileName = s;
                            }
                        }

                        Notification notification =
                            getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ( "com.peldador.kicauburungkutilangribut.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                final String fileUri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                if ( null != fileUri && 0 < fileUri.length() ) {
                    if ( isCurrentFile || cacheMap.contains(fileUri) ) {
                        cacheMap.setStatus(fileUri,CacheItem.CacheState.CANCELLED);

                        boolean isCounted = isCurrentFile || isDownloading(fileUri);
                        if (null != downloadingSet) {
                            downloadingSet.remove(fileUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        if(isCounted) {
                            --activeDownloads;
                            if (0 >= activeDownloads) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // With a message, the error broadcast names the URI and carries the message. Without
            // one, broadcastError sends an empty file name.
            if ( "com.peldador.kicauburungkutilangribut.FileDownloader.broadcast.ERROR".equals(action) ) {
                String fileUri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                if ( null != fileUri && 0 < fileUri.length() ) {
                    if ( isCurrentFile || cacheMap.contains(fileUri) ) {
                        cacheMap.setStatus(fileUri,CacheItem.CacheState.ERROR);

                        String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ( null != msg && 0 < msg.length() ) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                            responseIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            responseIntent
                                    .putExtra(AudioCacheService.EXTRA_FILE, fileUri).putExtra(EXTRA_ERROR_MESSAGE, msg);
                            localBroadcastManager.sendBroadcast(responseIntent);
                        } else {
                            broadcastError();
                        }

                        // As in DOWNLOADED, the count decision is taken before the URI leaves
                        // downloadingSet.
                        boolean isCounted = isCurrentFile || isDownloading(fileUri);
                        if (null != downloadingSet) {
                            downloadingSet.remove(fileUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        if(isCounted) {
                            --activeDownloads;
                            if (0 >= activeDownloads) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. SAVED sends the autoplay PendingIntent carried in its extras and broadcasts the
     * download. SAVED, CANCELLED and ERROR count activeDownloads down only for a key still in
     * downloadingSet, so a download already counted down by FileDownloaderReceiver is not counted
     * twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.peldador.kicauburungkutilangribut.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String key = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.KEY");
                if ( null != key && 0 < key.length() ) {
                    String path = intent
                            .getStringExtra("com.peldador.kicauburungkutilangribut.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
                    if(autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(null != pendingIntent) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // NOP
                            }
                        }
                    }
                    // This is where downloads tagged with an earlier current file are counted
                    // down. Their downloader events arrive with isCurrentFile false, so the downloader
                    // receiver only counts them down if the current map happens to contain the
                    // key.
                    if ( isDownloading(key) ) {
                        if (null != downloadingSet) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (0 >= activeDownloads) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else if ( null != key && 0 < key.length() ) {
                        broadcastDownloaded(key,path);
                    }
                }
            } else if ( "com.peldador.kicauburungkutilangribut.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String key = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.KEY");
                if ( null != key && 0 < key.length() && isDownloading(key) ) {
                    if (null != downloadingSet) {
                        downloadingSet.remove(key);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }
                    --activeDownloads;
                    if (0 >= activeDownloads) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ( "com.peldador.kicauburungkutilangribut.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String key = intent.getStringExtra("com.peldador.kicauburungkutilangribut.extra.KEY");
                if ( null != key && 0 < key.length() && isDownloading(key) ) {
                    if (null != downloadingSet) {
                        downloadingSet.remove(key);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }
                    --activeDownloads;
                    if (0 >= activeDownloads) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Writes the current map to the current file only when a change is newer than the last
     * completed save. startSaver ignores an empty currentFileName, so nothing is written while no
     * file is current.
     */
    private void saveIfChanged() {
        if ( isChanged() ) {
            startSaver(currentFileName,cacheMap);
        }
    }

    /**
     * Sets a flag named "notfound_" plus the file name in the private preferences file named by
     * TAG. apply() writes to disk asynchronously, but later reads through getSharedPreferences see
     * the new value at once.
     */
    static private void markNotFound(Context context,String fileName) {
        if ( null != fileName && 0 < fileName.length() ) {
            SharedPreferences prefs = context.getSharedPreferences(
                    TAG, Context.MODE_PRIVATE);
            if ( null != prefs ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( null != editor ) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The request is ignored while a save for the same name is running (savingFileName) and for a
     * null map or empty name. The map is registered under the name passed to the saver, and
     * saveStartTime is taken before the saver starts; SAVED copies it into lastSaveTime.
     */
    private void startSaver(String fileName,AudioCacheMap cacheMap) {
        if ( null != fileName && 0 < fileName.length() &&
                null != cacheMap && !fileName.equals(savingFileName) ) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            AudioCacheService.putCacheMap(fileName,cacheMap);

            saveIntent.putExtra(EXTRA_FILENAME, fileName);

            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Makes the map for the given file current. With no registered map, an empty map is registered
     * at once and a load is started, and the loader receiver merges when the load finishes. With a
     * registered map, this service's listeners are attached to it and, if merge is set, the
     * current map is merged into it first.
     */
    private void setCurrentCache(String cacheFilePath,boolean merge) {

        AudioCacheMap fileCache= AudioCacheService.getCacheMap(cacheFilePath);
        if(null == fileCache) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.statusListener;
            AudioCacheService.putCacheMap(cacheFilePath,cacheMap);
            loadFile(cacheFilePath);
        } else {
            fileCache.deleteListener = this.deleteListener;
            fileCache.statusListener = this.statusListener;
            // setCurrentFile passes merge true only when no file was current, so items gathered
            // before any file was chosen are kept. When switching away from a file, it passes
            // false after saving the old map.
            if ( merge && null != this.cacheMap ) {
                if ( fileCache != this.cacheMap ) {
                    fileCache.merge(this.cacheMap);
                }
            }
            this.cacheMap = fileCache;
        }


        this.currentFileName = cacheFilePath;
    }

    /**
     * Actions of the local broadcasts this service sends. Each carries CATEGORY_DEFAULT, matching
     * the category its own receivers filter on.
     */
    public final static String BROADCAST_ERROR = "com.peldador.kicauburungkutilangribut.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_SAVED = "com.peldador.kicauburungkutilangribut.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_LOADED = "com.peldador.kicauburungkutilangribut.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_CANCELLED = "com.peldador.kicauburungkutilangribut.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_DOWNLOADING = "com.peldador.kicauburungkutilangribut.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "com.peldador.kicauburungkutilangribut.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.peldador.kicauburungkutilangribut.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_DELETED = "com.peldador.kicauburungkutilangribut.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_STATUS_CHANGE = "com.peldador.kicauburungkutilangribut.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared with the clients and services that exchange intents with this one.
     */
    public final static String EXTRA_FILE = "com.peldador.kicauburungkutilangribut.extra.FILE";
    public final static String EXTRA_FILENAME = "com.peldador.kicauburungkutilangribut.extra.FILENAME";
    public final static String EXTRA_ERROR_MESSAGE = "com.peldador.kicauburungkutilangribut.extra.ERROR_MESSAGE";
    public final static String EXTRA_FROM_URI = "com.peldador.kicauburungkutilangribut.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.peldador.kicauburungkutilangribut.extra.TO_PATH";
    public final static String EXTRA_STATUS = "com.peldador.kicauburungkutilangribut.extra.STATUS";

    /**
     * Actions dispatched by onStartCommand. Only ACTION_DOWNLOAD is public. ACTION_START and
     * ACTION_SET_ITEM do nothing beyond starting the service.
     */
    private final static String ACTION_START = "com.peldador.kicauburungkutilangribut.AudioCache.action.START";
    private final static String ACTION_SAVE_CACHE = "com.peldador.kicauburungkutilangribut.AudioCache.action.SAVE_CACHE";
    private final static String ACTION_LOAD_CACHE = "com.peldador.kicauburungkutilangribut.AudioCache.action.LOAD_CACHE";
    private final static String ACTION_SET_ITEM = "com.peldador.kicauburungkutilangribut.AudioCache.action.SET_ITEM";
    private final static String ACTION_DELETE = "com.peldador.kicauburungkutilangribut.AudioCache.action.DELETE";
    static public final String ACTION_DOWNLOAD = "com.peldador.kicauburungkutilangribut.AudioCache.action.DOWNLOAD";

    /**
     * When true, ACTION_SAVE_CACHE saves only if isChanged reports unsaved changes.
     */
    static private final String EXTRA_ONLY_IF_CHANGED = "com.peldador.kicauburungkutilangribut.extra.ONLY_IF_CHANGED";
    static public final String EXTRA_AUTOPLAY_INTENT = "com.peldador.kicauburungkutilangribut.extra.AUTOPLAY_INTENT";
    static public final String EXTRA_AUDIO_CACHE_FILENAME = "com.peldador.kicauburungkutilangribut.extra.AUDIO_CACHE_FILENAME";
    static public final String EXTRA_OVERWRITE = "com.peldador.kicauburungkutilangribut.extra.OVERWRITE";
    static public final String EXTRA_AUTOPLAY = "com.peldador.kicauburungkutilangribut.extra.AUTOPLAY";

    /**
     * Also names the SharedPreferences file that holds the not-found flags.
     */
    private final static String TAG = "AudioCacheService";


    /**
     * An empty string means no file is current; setCurrentFile and saveIfChanged rely on this.
     */
    private String currentFileName = "";
    /**
     * Every shown path only clears this field; when it is non-empty, the saver receiver and
     * loadFile start or drop its load.
     */
    private String pendingFileName = "";
    /**
     * Name of the running save or load; empty means none. Both start as null and are set to "" in
     * onCreate when the receivers are registered.
     */
    private String savingFileName;
    private String loadingFileName;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * isChanged compares these two times. The status listener and the loader receiver stamp
     * lastChangeTime; SAVED sets lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the running save started; a change after it is still unsaved when it ends. */
    private long saveStartTime;

    /**
     * The builder is created lazily and reused, so the download notification keeps the same title,
     * icon and channel.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * activeDownloads counts started downloads that have not yet been counted down, and is clamped
     * at zero. downloadingSet holds their URIs and is null whenever it would be empty.
     */
    private int activeDownloads;
    private Set<String> downloadingSet;

    /**
     * These three delegates do nothing once onDestroy has cleared cacheMap.
     */
    public final void setProgress(String key, int percent) {
        if ( null != cacheMap ) {
            cacheMap.setProgress(key,percent);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if ( null != cacheMap ) {
            cacheMap.setStatus(key,status);
        }
    }

    public final void setDownloaded(String key,boolean downloaded) {
        if ( null != cacheMap ) {
            cacheMap.setDownloaded(key,downloaded);
        }
    }

    /**
     * Called by the map when a deletion it handles finishes. Success is broadcast with key and
     * path; failure becomes an error broadcast with a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public void onDelete(String key, String path, boolean ok) {
                if ( ok ) {
                    broadcastDeleted(key,path);
                } else {
                    broadcastErrorMessage(key,getString(
                        R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * This initializer depends on declaration order. Java runs field initializers top to bottom,
     * so deleteListener above is already set here; moving this line above it would pass null.
     * statusListener is declared later, so it is attached in onCreate instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Every status change in the map stamps lastChangeTime, which is what marks the cache as
     * needing a save. Each change is also broadcast with the state's enum name and passed on to
     * externalListener if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS,status.name());
            intent.putExtra(EXTRA_FILE,key);
            localBroadcastManager.sendBroadcast(intent);
            if ( null != externalListener ) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Set in onCreate. Every broadcast and receiver registration in this service goes through it,
     * so it has to be set before the first request is handled.
     */
    LocalBroadcastManager localBroadcastManager;

    private CacheEventListener.StatusListener externalListener;

    /**
     * Creates the notification channel, completes cacheMap and registers the four receivers. Each
     * registration is guarded by a null check so that a receiver is never registered twice.
     */
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O onward a notification must belong to a channel. The id "audio_cache"
        // matches the one getNotificationBuilder uses, and the channel is quiet: low importance,
        // hidden on the lock screen, and no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The shared EMPTY instance is replaced, so this service's status listener is never
        // attached to a map that other code also uses.
        if ( null == cacheMap || AudioCacheMap.EMPTY == cacheMap ) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.peldador.kicauburungkutilangribut.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.peldador.kicauburungkutilangribut.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.peldador.kicauburungkutilangribut.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.peldador.kicauburungkutilangribut.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.peldador.kicauburungkutilangribut.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.peldador.kicauburungkutilangribut.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.peldador.kicauburungkutilangribut.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.peldador.kicauburungkutilangribut.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.peldador.kicauburungkutilangribut.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.peldador.kicauburungkutilangribut.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.peldador.kicauburungkutilangribut.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.peldador.kicauburungkutilangribut.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.peldador.kicauburungkutilangribut.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.peldador.kicauburungkutilangribut.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.peldador.kicauburungkutilangribut.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action. Save and load fall back to currentFileName when no name
     * is given. START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if ( action.equals(ACTION_START) ) {
            // nothing to do
        } else if ( action.equals(ACTION_SAVE_CACHE) ) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ( (null == fileName || 0 == fileName.length()) &&
                null != currentFileName && 0 < currentFileName.length() ) {
                fileName = currentFileName;
            }
            // Without ONLY_IF_CHANGED a save is always requested. With it, the save waits until
            // isChanged is true.
            if ( !intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
                isChanged() ) {
                saveCache(fileName);

            }
        } else if ( action.equals(ACTION_LOAD_CACHE) ) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ( (null == fileName || 0 == fileName.length()) &&
                null != currentFileName && 0 < currentFileName.length() ) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if ( action.equals(ACTION_SET_ITEM) ) {
            // nothing to do
        } else if ( action.equals(ACTION_DOWNLOAD) ) {
            final String fileUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE,false);
            boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY,false);
            PendingIntent audioPendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            startDownload(fileUri, overwrite, autoPlay, audioPendingIntent);
        } else if ( action.equals(ACTION_DELETE) ) {
            final String fileUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCached(fileUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * The content text and progress are overwritten on each use, so callers set them before
     * build().
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(),"audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Because this is a set, adding a URI that is already present has no effect. activeDownloads
     * is counted separately in startDownload.
     */
    private void addDownloading(final String fileUri) {
        if(null == downloadingSet) {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(fileUri);
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory(){
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The final save is requested after the receivers are gone, so its SAVED broadcast is not
     * handled here. The map reaches the saver through the registry entry that startSaver makes,
     * before cacheMap is cleared.
     */
    public void onDestroy() {
        // Receivers are unregistered before cacheMap is cleared below. The receiver callbacks read
        // cacheMap without a null check, and no other path sets it to null.
        if(null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The listeners are detached so that the map, which stays in the registry, no longer calls
        // back into this service after it is destroyed.
        if(null != cacheMap) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Each bind returns a new ServiceBinder that holds this service.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Starts a download without overwrite, autoplay or PendingIntent.
     */
    public final boolean download(String fileUri) {
        return startDownload(fileUri,false,false,null);
    }

    // Starts a download unless the file is already downloading or already cached
    public final boolean startDownload(
        final String fileUri, boolean overwrite, boolean autoPlay,
        PendingIntent audioPendingIntent)
    {
        if(isDownloading(fileUri)) {
            // just ignore, 'already' downloading...
            return true;
        }
        boolean success = false;

        if ( null != cacheMap ) {
            if ( null != fileUri && 0 < fileUri.length() ) {
                // A file counts as cached only if overwrite is off, the map marks it downloaded
                // and the file still exists. Example: a file deleted outside the app fails the
                // exists check and is downloaded again.
                boolean cached = !overwrite && cacheMap.isDownloaded(fileUri);
                if ( cached ) {
                    String downloadPath = cacheMap.getPath(fileUri);
                    cached = new File(downloadPath).exists();
                    if ( cached ) {
                        cacheMap.setStatus(fileUri, CacheItem.CacheState.READY);

                        Intent responseIntent = new Intent();
                        responseIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fileUri);
                        responseIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, downloadPath);
                        localBroadcastManager.sendBroadcast(responseIntent);
                        // A cached track is played at once, as a finished download is.
                        if(autoPlay && null != audioPendingIntent) {
                            try {
                                audioPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // NOP
                            }
                        }

                        success = true;
                    }
                }
                if ( !success ) {
                    // With the cache disabled nothing is queued and false is returned, unless the
                    // file was found already cached above.
                    if(CacheSettings.isCacheEnabled()) {
                        cacheMap.setStatus(fileUri, CacheItem.CacheState.QUEUED);

                        // The directory is created if needed before the map builds the target
                        // path. The path is stored in the map, so the DOWNLOADED event and
                        // getCachePath report the same location.
                        File cacheDir = new File(cacheMap.getDirectory());
                        cacheDir.mkdirs();
                        String downloadPath = cacheMap.createPath(
                            fileUri);
                        cacheMap.setPath(fileUri, downloadPath);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fileUri);
                        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cacheMap.getPath(fileUri));
                        intent.putExtra("com.peldador.kicauburungkutilangribut.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                        // The download is tagged with the cache file that is current now. If the
                        // current file changes before it ends, its events arrive with isCurrentFile false.
                        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                        long timestamp = System.currentTimeMillis();
                        intent.putExtra("com.peldador.kicauburungkutilangribut.extra.TIMESTAMP",timestamp);
                        if(null != audioPendingIntent) {
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT,audioPendingIntent);
                        }
                        intent.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> mimes = new ArrayList<>();
                        mimes.add("text/html");
                        intent.putStringArrayListExtra("com.peldador.kicauburungkutilangribut.extra.UNACCEPTABLE_MIME_TYPES",mimes);
                        // Only a started download counts one active download and enters the
                        // foreground with the shared notification.
                        Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                        activeDownloads++;
                        startForeground(R.id.audio_download_notification,notification);
                        // Started, the service outlives the screens that bound it until the
                        // download's broadcasts are in.
                        startService(new Intent(ACTION_START, null, this, AudioCacheService.class));
                        AudioCacheService.this.startService(intent);
                        success = true;
                        addDownloading(fileUri);
                    }
                }
            }
        }

        return success;
    }

    /**
     * Only queued or downloading items are cancelled. The result comes back as a FileDownloader
     * CANCELLED event, which FileDownloaderReceiver uses to count the download down.
     */
    public final void cancelDownload(String fileUri) {
        if ( null != cacheMap && null != fileUri && 0 < fileUri.length() ) {
            CacheItem.CacheState state = cacheMap.getStatus(fileUri);
            if ( state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING ) {
                final Intent intent = new Intent("com.peldador.kicauburungkutilangribut.FileDownloader.action.CANCEL", null,
                    AudioCacheService.this.getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI,
                        fileUri);
                intent.putExtra("com.peldador.kicauburungkutilangribut.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                AudioCacheService.this.startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the map marks the URI downloaded, even if its path is empty. An
     * existing file is deleted asynchronously and the map updated in the callback; a missing file
     * only has its map flags reset, at once.
     */
    public final boolean deleteCached(String fileUri) {
        // remove from cache

        boolean found = false;

        if ( null != this.cacheMap && null != fileUri && 0 < fileUri.length() ) {
            if (CacheSettings.isCacheEnabled()) {
                if (this.cacheMap.isDownloaded(fileUri)) {
                    final String path = this.cacheMap.getPath(fileUri);
                    if (null != path && 0 < path.length()) {
                        if (new File(path).exists()) {
                            // The callback updates the map that holds the file, which onDestroy
                            // leaves in the registry when it clears cacheMap.
                            final AudioCacheMap map = this.cacheMap;

                            FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            map.setDownloaded(fileUri,false);
                                            map.setStatus(fileUri,CacheItem.CacheState.READY);
                                            AudioCacheService.this.broadcastDeleted(fileUri,path);
                                        } else {
                                            AudioCacheService.this.broadcastErrorMessage(fileUri,
                                                    getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                            );

                            fileDeleteTask.execute(path);
                            found = true;
                        } else {
                            this.cacheMap.setDownloaded(fileUri, false);
                            this.cacheMap.setStatus(fileUri, CacheItem.CacheState.READY);
                            found = true;
                        }
                    }
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * Checks downloadingSet only, so it is false for downloads started before a restart of the
     * service and for URIs never started here.
     */
    final boolean isDownloading(String fileUri) {
        return null != downloadingSet && null != fileUri &&
            downloadingSet.contains(fileUri);
    }

    /**
     * With no map these fall back to an empty item, false, false and "" in turn.
     */
    public final CacheItem getCacheItem(String key) {
        if ( null != cacheMap ) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isLoaded(String key) {
        if ( null != cacheMap ) {
            return cacheMap.contains(key);
        }
        return false;
    }
    public final boolean isInCache(String fileUri) {
        if ( null != cacheMap ) {
            return cacheMap.isDownloaded(fileUri);
        }
        return false;
    }
    public final String getCachePath(String fileUri) {
        if ( null != cacheMap ) {
            return cacheMap.getPath(fileUri);
        }
        return "";
    }

    /**
     * The comparison is strict: both times start at 0, so a fresh service reports no change until
     * some status change stamps lastChangeTime.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    void broadcastDownloading(final String fileUri, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fileUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri,String toPath) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri,String toPath) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String fromUri, final String errorMsg) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMsg);
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The empty EXTRA_FILE tells receivers that no specific file is named, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A load already running for the same name is not requested again. loadingFileName is cleared
     * by the loader receiver on LOADED for the current file, CANCELLED and ERROR.
     */
    final void loadFile(String fileName) {
        if (null != fileName && 0 < fileName.length()) {
            if (!fileName.equals(loadingFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                this.startService(loadIntent);

                if(fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Asks the loader for the named file in merge-and-delete mode unless it is flagged not found
     * or is the current file. The AudioCacheLoaderReceiver merge branch handles the result.
     * loadingFileName is not touched, so such a load can run next to a normal load.
     */
    public final void mergeAndDelete(String fileName) {
        if(fileName.length() > 0) {
            boolean found = false;
            if(0 < fileName.length()) {
                SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                if (null != prefs) {
                    found = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if(! found) {
                if (!fileName.equals(currentFileName)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadIntent.putExtra("com.peldador.kicauburungkutilangribut.extra.MERGE_AND_DELETE", true);
                    this.startService(loadIntent);
                }
            }
        }
    }

    /**
     * Switching to the same name does nothing. With no current file, the new one is made current
     * and merged with the existing map. Otherwise the old map is registered and saved under its
     * own name first, then the new file becomes current without a merge. When cacheMap is null,
     * the method goes straight to setCurrentCache without saving.
     */
    public final void setCurrentFile(String fileName) {
        if(fileName.length() > 0) {
            if (null != cacheMap) {
                if(fileName.equals(currentFileName)) {
                    return;
                }

                if (null == currentFileName
                        ||
                        0 == currentFileName.length()
                    ) {
                    // No current cache..
                    setCurrentCache(fileName, true);
                    return;
                }
                /*
                 * Save current cache to current file name
                 */
                AudioCacheService.putCacheMap(
                        currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            setCurrentCache(fileName, false);
        }
    }
}
