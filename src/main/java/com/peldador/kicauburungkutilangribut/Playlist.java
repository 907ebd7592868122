/*
 * Holds a screen's ordered tracks with a current index, and works out next and previous under the
 * shuffle and repeat modes, using a separate shuffle permutation in SHUFFLE mode. PlaylistBuilder
 * turns resource arrays into a Playlist, fetching and expanding M3U and PLS playlist tracks over
 * the network, and can be cancelled from another thread. PlaylistLoader stores a Playlist as JSON
 * in private files with a save timestamp and reads it back, with a volatile state the caller can
 * set to CANCELLED. A shared static lock lets callers serialize comparing or swapping lists.
 */
package com.peldador.kicauburungkutilangribut;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, the current track, and the order in which next/previous visit them.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL: the user asked for the next track. COMPLETED: the current track played to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** How a list is loaded; the screens set AUTOMATIC (built from their resource arrays) on the builder. */
	public enum LoadMode { AUTOMATIC }

	/**
	 * One lock for every playlist in the process. This class never takes it itself; callers
	 * synchronize on getLock().
	 */
	private static final Object LOCK = new Object();

	/** Screens compare lists by this id ("AudioNNNNNN/playlist_..."). */
	public String id;
	public String name;
	/** Metadata the managers carry from a sparse list to its expansion; nothing reads it. */
	public String description, category, author, version;
	/** The asset folder that {@link AudioItem.Source#ASSET} uris are relative to; null for none. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Kept for callers; none of the navigation methods reads it.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Never replaced after construction; the builder and the loader each pass a freshly made list.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no current track. setCurrentIndex accepts any value, so readers go through
	 * isValidIndex.
	 */
	private int currentIndex = -1;
	/** The shuffle order: a permutation of the indexes, made by shuffle(). */
	private List<Integer> order;

	/**
	 * Stores the given list itself, not a copy; currentIndex starts at -1.
	 */
	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
	}

	/** The screens call this before they compare or replace the service's list. */
	public static Object getLock() {
		return LOCK;
	}

	/** True when a track of the arrays has the PLAYLIST type: the manager must expand the list. */
	public static boolean isExpandable(Context context, int typesArray, int filesArray) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArray);
		String[] files = res.getStringArray(filesArray);
		// Stops at the shorter array, and a PLAYLIST entry with an empty file does not count.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST && !TextUtils.isEmpty(files[i]))
				return true;
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		// Gives null instead of throwing for -1 or an index out of range.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even while currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		// The first match wins, so with duplicates the earliest index is returned; -1 when absent.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameTrack(item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		// TextUtils.equals treats two nulls as equal, so a null uri finds a track whose uri is
		// null.
		for (int i = 0; i < items.size(); i++)
			if (TextUtils.equals(items.get(i).uri, uri))
				return i;
		return -1;
	}

	/** A new random order; the current track, if any, comes first so every other one follows once. */
	public void shuffle() {
		order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			if (i != currentIndex)
				order.add(i);
		Collections.shuffle(order);
		// For example, 4 tracks with current 2 might give [2, 3, 0, 1]: the others shuffled, then
		// 2 put first. With currentIndex -1, all indexes are shuffled and nothing is prepended.
		if (isValidIndex(currentIndex))
			order.add(0, currentIndex);
	}

	/** The play order: the indexes themselves, or the shuffle order in SHUFFLE mode. */
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SEQUENTIAL)
			return null;
		// Reshuffles when the track count changed, so the permutation always covers every index
		// exactly once.
		if (order == null || order.size() != items.size())
			shuffle();
		return order;
	}

	private int positionOf(List<Integer> order, int index) {
		// In sequential mode, position and index are the same; otherwise indexOf searches the
		// permutation.
		return order == null ? index : order.indexOf(index);
	}

	private int indexAt(List<Integer> order, int position) {
		return order == null ? position : order.get(position);
	}

	/**
	 * Moves to the next track in play order. A COMPLETED track repeats under ONE_TRACK. Past the
	 * last track, ALL_TRACKS starts over; otherwise a COMPLETED list ends (index -1) and a MANUAL
	 * request stays on the last track. With no current track, the first one in order is taken.
	 */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty())
			return;
		// Repeat-one leaves the index unchanged so the same track plays again, but a MANUAL skip
		// still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return;
		List<Integer> order = playOrder();
		// For example, sequential with 3 tracks and current 2 gives position 3, which equals the
		// size. ALL_TRACKS then gives 0, a COMPLETED track without repeat gives -1, and MANUAL
		// stays at 2.
		int position = isValidIndex(currentIndex) ? positionOf(order, currentIndex) + 1 : 0;
		if (position == items.size()) {
			if (repeatMode == RepeatMode.ALL_TRACKS)
				position = 0;
			else if (reason == AdvanceReason.COMPLETED) {
				currentIndex = -1;
				return;
			} else
				position--;
		}
		// Turns the play-order position back into a track index.
		currentIndex = indexAt(order, position);
	}

	/** Moves back in play order; before the first track, ALL_TRACKS goes to the last one. */
	public void previous() {
		if (items.isEmpty())
			return;
		List<Integer> order = playOrder();
		// With no current track, previous() takes the first track in play order, as advance()
		// does.
		int position = isValidIndex(currentIndex) ? positionOf(order, currentIndex) - 1 : 0;
		// For example, 3 tracks at position 0: ALL_TRACKS goes to position 2, otherwise it stays
		// at 0.
		if (position < 0)
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		currentIndex = indexAt(order, position);
	}

	/** Same playlist: the same id, whatever the instance or its tracks. */
	public boolean sameAs(Playlist other) {
		// Two lists that both have a null id count as the same.
		return other != null && TextUtils.equals(id, other.id);
	}

	/** Same tracks in the same positions, whatever the id. */
	public boolean matches(Playlist other) {
		// Order matters: the same tracks in another order do not match.
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameTrack(other.items.get(i)))
				return false;
		return true;
	}

	/** The very same instance: the service already holds this list, so its index is this one's. */
	public boolean isEqualTo(Playlist other) {
		return this == other;
	}

	/**
	 * Builds a playlist from the four parallel track arrays. Tracks of the PLAYLIST type are fetched
	 * and replaced by their entries, so build() may do network work; the managers call it on their
	 * worker thread and may cancel() it from the main thread.
	 */
	public static class PlaylistBuilder {
		/**
		 * Matches keys such as File1, Title1 and Length1 in any case; group 2 is the entry number
		 * that ties the three keys together.
		 */
		private static final Pattern PLS_KEY = Pattern.compile("(?i)(file|title|length)(\\d+)");

		public String id;
		public String name;
		public String ownerClassName;
		public String description, category, author, version;
		public LoadMode loadMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Volatile because cancel() writes cancelled from another thread while build() reads it,
		 * and the state getters may be called from either side.
		 */
		private volatile boolean running, built, cancelled;
		/**
		 * The fetch under way, published so cancel() on another thread can disconnect it.
		 */
		private volatile URLConnection connection;

		/**
		 * Leaves every field at its default and does not use the context; the public fields are
		 * assigned afterwards.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(files), res.getStringArray(titles),
					res.getStringArray(descriptions), res.getStringArray(types));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Walks files; the other three arrays must be at least as long, or an
			// ArrayIndexOutOfBoundsException is thrown.
			for (int i = 0; i < files.length; i++)
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
			return this;
		}

		/** Not started yet. */
		public boolean isPending() {
			// A builder runs once: built stays true after build() returns, so isPending() is false
			// even after a failure or cancel.
			return !running && !built;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Safe from any thread: a running build stops, dropping any fetch under way, and returns null. */
		public void cancel() {
			// The disconnect makes a blocked connect or read fail, so build() returns null through
			// its IOException path.
			cancelled = true;
			// Read once into a local, because expand() may clear the field at any moment.
			URLConnection fetch = connection;
			if (fetch instanceof HttpURLConnection)
				((HttpURLConnection) fetch).disconnect();
		}

		/** The playlist, or null when cancelled or when a PLAYLIST track can't be fetched. */
		public Playlist build() {
			running = true;
			try {
				List<AudioItem> items = new ArrayList<>();
				for (AudioItem track : tracks) {
					// Checked between tracks, so a cancel stops the build before the next fetch
					// starts.
					if (cancelled)
						return null;
					if (track.source == AudioItem.Source.PLAYLIST)
						expand(track, items);
					else
						items.add(track);
				}
				if (cancelled)
					return null;
				// folder is not set, so it stays null, and the new list has no current track.
				Playlist playlist = new Playlist(id, name, items);
				playlist.description = description;
				playlist.category = category;
				playlist.author = author;
				playlist.version = version;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				return playlist;
			} catch (IOException e) {
				return null;
			} finally {
				running = false;
				// Set even after a failure or cancel.
				built = true;
			}
		}

		/**
		 * Adds the entries of an M3U or PLS playlist. Relative entries are resolved against its url;
		 * an entry whose length is -1 is a live stream. Entries without a title take the track's.
		 */
		private void expand(AudioItem track, List<AudioItem> items) throws IOException {
			URL base = new URL(track.uri);
			URLConnection fetch = base.openConnection();
			fetch.setConnectTimeout(15000);
			fetch.setReadTimeout(15000);
			// Published before the blocking getInputStream, so cancel() can cut short both the
			// connect and the read.
			connection = fetch;
			// A cancel that came before publication found no connection to close, so the flag is
			// checked again here.
			if (cancelled)
				return;
			InputStream input = fetch.getInputStream();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charset.forName("UTF-8")));
				Map<String, AudioItem> pls = new LinkedHashMap<>();
				AudioItem next = new AudioItem(null, track.title, track.description, AudioItem.Source.REMOTE);
				boolean isPls = false;
				for (String line; !cancelled && (line = reader.readLine()) != null; ) {
					line = line.trim();
					int eq = line.indexOf('=');
					// A section header such as [playlist] switches to PLS parsing for the rest of
					// the file; lines before it are read as M3U.
					if (line.startsWith("[")) {
						isPls = true;
					} else if (isPls) {
						// Lines without a Name<number> key are skipped, e.g. NumberOfEntries=2 or
						// Version=2.
						Matcher key = PLS_KEY.matcher(eq > 0 ? line.substring(0, eq) : "");
						if (!key.matches())
							continue;
						// Entries are keyed by their number as text and kept in first-seen order,
						// so File2 before File1 puts entry 2 first.
						AudioItem entry = pls.get(key.group(2));
						if (entry == null)
							pls.put(key.group(2), entry = new AudioItem(null, track.title, track.description, AudioItem.Source.REMOTE));
						String value = line.substring(eq + 1).trim();
						char field = Character.toLowerCase(key.group(1).charAt(0));
						if (field == 'f')
							entry.uri = new URL(base, value).toString();
						else if (field == 't' && !value.isEmpty())
							entry.title = value;
						else if (field == 'l' && value.equals("-1"))
							entry.source = AudioItem.Source.LIVE;
					} else if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
						int comma = line.indexOf(',');
						// The duration starts right after the 8-char "#EXTINF:" prefix, and a -1
						// there marks the next uri as live. This line's title and source apply
						// only to the uri that follows.
						next.source = line.startsWith("-1", 8) ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE;
						// With no comma, or a comma at the very end, the title stays the playlist
						// track's.
						if (comma > 0 && comma < line.length() - 1)
							next.title = line.substring(comma + 1).trim();
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						// Any other non-comment line is an entry uri. It takes the pending #EXTINF
						// data, and a fresh item is started for the next entry.
						next.uri = new URL(base, line).toString();
						items.add(next);
						next = new AudioItem(null, track.title, track.description, AudioItem.Source.REMOTE);
					}
				}
				// PLS entries come after all M3U entries of the same file, and entries with no
				// File key are dropped.
				for (AudioItem entry : pls.values())
					if (entry.uri != null)
						items.add(entry);
			} finally {
				// Cleared before closing, so cancel() no longer disconnects a finished fetch.
				connection = null;
				input.close();
			}
		}
	}

	/**
	 * Saves a playlist as JSON to a file in the app's private files and loads it back with the time
	 * of the save, so the managers can reject a list older than their maximum age.
	 */
	public static class PlaylistLoader {
		/** The managers write CANCELLED from another thread to stop a load or save. */
		public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile because the caller may set CANCELLED from another thread while load or save
		 * runs.
		 */
		public volatile LoadState state = LoadState.IDLE;
		/** When the loaded file was saved, in epoch milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		/**
		 * The context is unused. Gives the playlist passed to the constructor or read by load(),
		 * else null.
		 */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException, a read error IOException; a
		 * file that isn't a saved playlist sets FAILED. A cancel leaves the playlist unread.
		 */
		public void load(Context context, String file) throws IOException {
			// A loader cancelled before it starts does nothing and stays CANCELLED.
			if (state == LoadState.CANCELLED)
				return;
			state = LoadState.LOADING;
			try {
				read(new FileInputStream(context.getFileStreamPath(file)));
			} finally {
				// Still LOADING here means read() threw before reaching a result, so the state
				// becomes FAILED while the exception propagates.
				if (state == LoadState.LOADING)
					state = LoadState.FAILED;
			}
		}

		private void read(InputStream in) throws IOException {
			StringBuilder text = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
				// The cancel flag is checked between lines, so a long file stops early.
				for (String line; (line = reader.readLine()) != null && state != LoadState.CANCELLED; )
					text.append(line).append('\n');
			} finally {
				in.close();
			}
			if (state == LoadState.CANCELLED)
				return;
			try {
				JSONObject json = new JSONObject(text.toString());
				// "tracks", each track's uri and source, and "timestamp" are required: a missing
				// one throws JSONException and sets FAILED. An unknown source name makes valueOf
				// throw IllegalArgumentException, with the same result.
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// write() leaves out a field whose value is null, so optString with a null
					// fallback gives it back as null.
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
							track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
				loaded.description = json.optString("description", null);
				loaded.category = json.optString("category", null);
				loaded.author = json.optString("author", null);
				loaded.version = json.optString("version", null);
				loaded.folder = json.optString("folder", null);
				// The saved current track comes back, but shuffleMode and repeatMode are not saved
				// and return to their defaults.
				loaded.currentIndex = json.optInt("currentIndex", -1);
				timestamp = json.getLong("timestamp");
				// The playlist is kept even if a cancel arrived during parsing; only the DONE
				// state is withheld.
				playlist = loaded;
				if (state != LoadState.CANCELLED)
					state = LoadState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
			}
		}

		/** Writes the playlist to a temporary file, then renames it, so a reader never sees half of it. */
		public void save(Context context, String file) throws IOException {
			// A loader cancelled before it starts writes nothing and stays CANCELLED.
			if (state == LoadState.CANCELLED)
				return;
			state = LoadState.SAVING;
			try {
				write(context.getFileStreamPath(file));
			} finally {
				// Still SAVING here means write() threw or the rename failed, so the state becomes
				// FAILED while the exception propagates.
				if (state == LoadState.SAVING)
					state = LoadState.FAILED;
			}
		}

		private void write(File target) throws IOException {
			// The saved timestamp is the time write() starts, and the same value stays in this
			// loader.
			timestamp = System.currentTimeMillis();
			String text;
			try {
				JSONArray tracks = new JSONArray();
				// Needs a playlist from the constructor or an earlier load; it reads the items
				// list directly.
				for (AudioItem item : playlist.items)
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist).put("album", item.album)
							.put("year", item.year).put("source", item.source.name()));
				text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
						.put("description", playlist.description).put("category", playlist.category)
						.put("author", playlist.author).put("version", playlist.version).put("folder", playlist.folder)
						.put("currentIndex", playlist.currentIndex).put("tracks", tracks).toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// The .tmp file sits beside the target, so the rename stays within one directory.
			File temp = new File(target.getPath() + ".tmp");
			FileOutputStream out = new FileOutputStream(temp);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// A cancel during writing deletes the temporary file and leaves the old target
			// untouched, with the state still CANCELLED; a failed rename throws, and save() turns
			// the state to FAILED.
			if (state == LoadState.CANCELLED)
				temp.delete();
			else if (temp.renameTo(target))
				state = LoadState.DONE;
			else
				throw new IOException("Cannot write " + target);
		}
	}
}
