/*
 * Tracks cached tracks by uri, each CacheItem holding a state, a downloaded flag, a progress value
 * and a bare file name. Setters create a missing entry on demand and then tell statusListener the
 * entry's current state; getters never create entries and fall back to an empty item. File names
 * are resolved against the audio_cache folder under the app's files directory, so the index stores
 * no absolute paths. load and save move the whole map through an AtomicFile as one serialized
 * HashMap.
 */
package com.peldador.kicauburungkutilangribut;

import android.net.Uri;
import android.support.v4.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The index of cached tracks: a CacheItem per track uri. Every change is reported to
 * statusListener, which is how its owner learns that the index needs saving. The index is read and
 * written as a serialized map by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String key, String path, boolean ok);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Set by the owner; the map itself deletes no files, since each uri has one file only. */
	public DeleteListener deleteListener;
	public CacheEventListener.StatusListener statusListener;
	/**
	 * A ConcurrentHashMap, so a service's worker thread can change or save the map while another
	 * thread reads it.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Folds other's entries into this map. Other's entry wins unless only this map has the file.
	 */
	public void merge(final AudioCacheMap other) {
		for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			final CacheItem mine = items.get(entry.getKey());
			// Example: if this map has a uri downloaded and other has it not downloaded, this
			// entry is kept; if other's is downloaded, or this one is not, other's replaces it.
			// Merged entries bypass changed(), so statusListener hears nothing of them.
			if (null == mine || !mine.downloaded || entry.getValue().downloaded) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public boolean contains(final String key) {
		return items.containsKey(key);
	}

	/** An unknown key gives an empty item. */
	public CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);
		return null != item ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getStatus(final String key) {
		return getItem(key).state;
	}

	public boolean isDownloaded(final String key) {
		return getItem(key).downloaded;
	}

	/**
	 * The cache file of a key, or of a bare file name as the screens pass CacheItem.fileName.
	 * Empty when the key has no file.
	 */
	public String getPath(final String key) {
		// A key absent from the map is taken as the file name itself. Example: getPath on an
		// unused name such as 1a2b_song.mp3 gives the files directory plus
		// audio_cache/1a2b_song.mp3.
		final String name = contains(key) ? items.get(key).fileName : key;
		return name.isEmpty() ? name : new File(getDirectory(), name).getPath();
	}

	public void setStatus(final String key, final CacheItem.CacheState state) {
		item(key).state = state;
		changed(key);
	}

	public void setDownloaded(final String key, final boolean downloaded) {
		item(key).downloaded = downloaded;
		changed(key);
	}

	public void setProgress(final String key, final int progress) {
		item(key).progress = progress;
		changed(key);
	}

	/** Keeps the bare file name: a path from createPath. */
	public void setPath(final String key, final String path) {
		// Only the last path element is kept, so a path from createPath comes back whole through
		// getPath.
		item(key).fileName = new File(path).getName();
		changed(key);
	}

	public String getDirectory() {
		return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
	}

	/**
	 * The cache file for a uri: always the same one, named after the uri's hash and its last
	 * path segment.
	 */
	public String createPath(final String uri) {
		final String name = Uri.parse(uri).getLastPathSegment();
		// Example: a uri whose last segment is b.mp3 gets the hex of uri.hashCode() followed by
		// _b.mp3; a uri with no path segment gets the hex alone. getLastPathSegment decodes, so an
		// encoded slash becomes '_' to keep one file name.
		return new File(getDirectory(), Integer.toHexString(uri.hashCode())
				+ (null == name ? "" : "_" + name.replace('/', '_'))).getPath();
	}

	private CacheItem item(final String key) {
		CacheItem item = items.get(key);
		// Entries are created only here, by the setters, so reading unknown keys never grows the
		// map.
		if (null == item) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(final String key) {
		if (null != statusListener) {
			// Always reports the entry's state, even when the change was to another field.
			statusListener.onStatusChanged(key, items.get(key).state);
		}
	}

	/** Throws FileNotFoundException when there is no such index file. */
	@SuppressWarnings("unchecked")
	static AudioCacheMap load(final File file) throws IOException {
		// AtomicFile.openRead first restores a backup left by an interrupted write, if one exists.
		final ObjectInputStream in = new ObjectInputStream(new AtomicFile(file).openRead());
		try {
			final AudioCacheMap map = new AudioCacheMap(null);
			// An object that is not a Map fails this cast and comes out as an IOException, the
			// same as an unknown class.
			map.items.putAll((Map<String, CacheItem>) in.readObject());
			return map;
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	void save(final File file) throws IOException {
		final AtomicFile atomicFile = new AtomicFile(file);
		final FileOutputStream out = atomicFile.startWrite();
		try {
			final ObjectOutputStream objects = new ObjectOutputStream(out);
			// A HashMap copy is written, so the file holds one snapshot even while other threads
			// change items.
			objects.writeObject(new HashMap<>(items));
			objects.flush();
			// The file is replaced only after a complete write; failWrite below leaves the
			// previous file as it was.
			atomicFile.finishWrite(out);
		} catch (IOException e) {
			atomicFile.failWrite(out);
			throw e;
		}
	}
}
