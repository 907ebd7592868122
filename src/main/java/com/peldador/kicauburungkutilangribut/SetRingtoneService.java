/*
 * Runs each request on the IntentService worker thread, one request at a time. onHandleIntent
 * reads the track, asset folder and type extras. store then copies the track's bytes, from open
 * through copy, into a new media store entry, and the returned uri becomes the default for the
 * type. Every request ends in exactly one broadcast, whatever the outcome.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's default ringtone, notification sound or alarm (RingtoneManager's
 * TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4): copies it into the shared sounds folder
 * for that type, registers it with the media store and sets it. Answers with a local RINGTONE_SET
 * or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.peldador.kicauburungkutilangribut.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra means the phone's ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as the error action and changes only after setActualDefaultRingtoneUri returns,
		// so any early exit or failure reports ERROR.
		String result = PREFIX + "ERROR";
		// A live stream has no end, so it cannot be copied.
		if (item != null && !item.source.isLive()) {
			try {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
				result = PREFIX + "RINGTONE_SET";
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		// Receivers' filters must list CATEGORY_DEFAULT, because an intent matches a filter only
		// if the filter has every category the intent carries.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** Copies the track into the type's public folder and returns its media store uri. */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		// The last path segment, for example "song.mp3" for a uri ending in "/tracks/song.mp3". It
		// names both the copied file and the media store entry.
		String name = new File(Uri.parse(item.uri).getPath()).getName();
		// Derived from the uri's extension; it is null for an unknown extension, and audio/mpeg
		// then takes its place below.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
		// Notification and alarm each get their own folder; any other type goes to the ringtones
		// folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		// A missing or empty title falls back to the file name.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// Exactly one of the three flags is true, the one matching the type; a type other than
		// these three sets none of them.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		// try-with-resources closes the input, while copy closes each output.
		try (InputStream in = open(item, folder)) {
			// From Android Q the entry is inserted first, with a relative folder, and the bytes
			// are then written through the uri the insert returns.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, resolver.openOutputStream(uri));
				return uri;
			}
			// Before Q the file is written into the public folder directly and then registered by
			// its absolute path in DATA.
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			// The public folder may not exist yet.
			file.getParentFile().mkdirs();
			copy(in, new FileOutputStream(file));
			// Picks the internal or external audio table according to where the path lies.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// A copy set before is registered again rather than twice.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return resolver.insert(table, values);
		}
	}

	/** Asset tracks live under the playlist's asset folder; others are a file path or a url. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// Asset tracks are read from the app's assets, at the path assetPath builds from the
		// folder.
		if (item.isAsset())
			return getAssets().open(item.assetPath(folder));
		Uri uri = Uri.parse(item.uri);
		// A uri with no scheme is treated as a plain file path, like file:. Any other scheme goes
		// to URL, which throws MalformedURLException, an IOException, for a scheme it cannot
		// handle.
		if (uri.getScheme() == null || "file".equals(uri.getScheme()))
			return new FileInputStream(uri.getPath());
		return new URL(item.uri).openStream();
	}

	/**
	 * Closes the output even when reading or writing fails; closing the input stays with the
	 * caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop; each pass writes only
			// the n bytes just read.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		} finally {
			out.close();
		}
	}
}
