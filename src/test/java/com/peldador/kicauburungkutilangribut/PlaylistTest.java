/*
 * Checks how Playlist moves between tracks under each repeat and shuffle mode, and how its three
 * comparisons differ. It also checks that PlaylistBuilder expands m3u and pls entries into tracks
 * and can be cancelled mid-read, that PlaylistLoader saves and reloads a playlist, and that
 * AudioItem survives a Parcel. The list helper gives every track the same string as uri, title and
 * description, with type "remote", so two lists match exactly when their strings match in order.
 */
package com.peldador.kicauburungkutilangribut;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Playlist list(String id, String... uris) {
		String[] types = new String[uris.length];
		java.util.Arrays.fill(types, "remote");
		return new Playlist.PlaylistBuilder(id, "Birds").addTracks(uris, uris, uris, types).build();
	}

	/**
	 * With repeat off, previous at index 0 stays at 0 and a MANUAL advance at the last track stays
	 * put. A COMPLETED advance at the last track leaves no current track (-1), and the next MANUAL
	 * advance starts again at 0.
	 */
	@Test
	public void repeatOffStopsAtBothEnds() {
		Playlist p = list("a", "1", "2", "3");
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(-1, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
	}

	/**
	 * ONE_TRACK replays the track only when the advance reason is COMPLETED (2 stays 2). A MANUAL
	 * advance moves on normally, stopping at the last track as with repeat off: 2 stays 2, and 0
	 * goes to 1.
	 */
	@Test
	public void repeatOneTrackRepeatsOnlyACompletedTrack() {
		Playlist p = list("a", "1", "2", "3");
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(2);
		p.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(2, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, p.getCurrentIndex());
	}

	/**
	 * ALL_TRACKS wraps in both directions: COMPLETED at index 2 of 3 goes to 0, and previous at 0
	 * goes back to 2.
	 */
	@Test
	public void repeatAllTracksWrapsAtBothEnds() {
		Playlist p = list("a", "1", "2", "3");
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		p.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEachTrackOnceFromTheCurrentOne() {
		Playlist p = list("a", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(4);
		// The shuffle is made after the current index is set, so the shuffled order starts from
		// track 4.
		p.shuffle();
		Set<Integer> visited = new HashSet<>();
		visited.add(4);
		for (int i = 1; i < 10; i++) {
			p.advance(Playlist.AdvanceReason.COMPLETED);
			// visited.add returns false for a repeat, so nine completed advances must reach the
			// nine other tracks, each exactly once.
			assertTrue(visited.add(p.getCurrentIndex()));
		}
		int last = p.getCurrentIndex();
		// At the end of the shuffled order a MANUAL advance stays on the last track rather than
		// wrapping.
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(last, p.getCurrentIndex());
		for (int i = 1; i < 10; i++)
			p.previous();
		// Nine previous steps walk the shuffled order back to where it started.
		assertEquals(4, p.getCurrentIndex());
	}

	/**
	 * sameAs compares only the ids, so a list with the same id and reordered tracks is the same.
	 * matches compares only the tracks, in order, so a different id still matches. isEqualTo acts
	 * as instance identity: an identical list built separately is not equal.
	 */
	@Test
	public void identityTracksAndInstanceAreThreeQuestions() {
		Playlist p = list("a", "1", "2");
		Playlist reloaded = list("a", "1", "2");
		Playlist otherTracks = list("a", "2", "1");
		Playlist otherId = list("b", "1", "2");

		assertTrue(p.sameAs(otherTracks));
		assertFalse(p.sameAs(otherId));
		assertFalse(p.sameAs(null));

		assertTrue(p.matches(otherId));
		assertFalse(p.matches(otherTracks));
		assertFalse(p.matches(null));

		assertTrue(p.isEqualTo(p));
		assertFalse(p.isEqualTo(reloaded));
	}

	@Test
	public void buildFromArraysExpandsM3uAndPlsEntries() throws Exception {
		File dir = context.getCacheDir();
		write(new File(dir, "list.m3u"), "#EXTM3U\n#EXTINF:-1,Radio\nhttp://radio.test/live\n#EXTINF:120,\nsongs/a.mp3\n");
		write(new File(dir, "list.pls"), "[playlist]\nNumberOfEntries=1\nFile1=b.mp3\nTitle1=Bee\nLength1=60\n");
		String m3u = new File(dir, "list.m3u").toURI().toString();
		String pls = new File(dir, "list.pls").toURI().toString();

		// One entry of each kind: an asset, an m3u file, a stream typed "LIVE", and a pls file.
		// The two file entries are expanded into their own tracks, giving 1 + 2 + 1 + 1 = 5.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Birds")
				.addTracks(new String[]{"a.mp3", m3u, "http://radio.test/x", pls},
						new String[]{"Asset", "Mix", "Stream", "Pls"}, new String[]{"", "mix", "", ""},
						new String[]{"asset", "playlist", "LIVE", "playlist"});
		// Adding tracks that include playlist files leaves the builder pending until build reads
		// them; build runs on the calling thread and ends neither pending nor running.
		assertTrue(builder.isPending());
		Playlist p = builder.build();
		assertFalse(builder.isPending() || builder.isRunning());

		assertEquals(5, p.size());
		assertEquals(AudioItem.Source.ASSET, p.getItem(0).source);
		// The m3u entry with length -1 becomes a LIVE track with its #EXTINF title.
		assertEquals("http://radio.test/live", p.getItemUri(1));
		assertEquals("Radio", p.getItem(1).title);
		assertEquals(AudioItem.Source.LIVE, p.getItem(1).source);
		// songs/a.mp3 is resolved against the m3u file's folder. Its empty #EXTINF title falls
		// back to the entry's own title and description ("Mix", "mix"), and its 120-second length
		// makes it REMOTE.
		assertEquals(new File(dir, "songs/a.mp3").toURI().toString(), p.getItemUri(2));
		assertEquals("Mix", p.getItem(2).title);
		assertEquals("mix", p.getItem(2).description);
		assertEquals(AudioItem.Source.REMOTE, p.getItem(2).source);
		assertEquals(AudioItem.Source.LIVE, p.getItem(3).source);
		assertEquals("Bee", p.getItem(4).title);
		// The pls entry takes Title1 and resolves File1 against the pls file's folder.
		assertEquals(new File(dir, "b.mp3").toURI().toString(), p.getItemUri(4));
	}

	@Test
	public void buildFailsOnAMissingPlaylistAndStopsWhenCancelled() throws Exception {
		String missing = new File(context.getCacheDir(), "none.m3u").toURI().toString();
		// A playlist file that cannot be read makes build return null instead of a partial
		// playlist.
		assertNull(new Playlist.PlaylistBuilder("id", "x").addTracks(new String[]{missing},
				new String[]{""}, new String[]{""}, new String[]{"playlist"}).build());

		// The server sends the start of a playlist and then stalls; cancel() from this thread ends
		// the build that waits for the rest on another thread.
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "x").addTracks(
					new String[]{"http://127.0.0.1:" + server.getLocalPort() + "/list.m3u"},
					new String[]{""}, new String[]{""}, new String[]{"playlist"});
			// A non-null sentinel lets the final assertNull show that build returned null, rather
			// than never assigning.
			final Playlist[] result = {list("sentinel")};
			Thread worker = new Thread(() -> result[0] = builder.build());
			worker.start();
			try (Socket client = server.accept()) {
				OutputStream out = client.getOutputStream();
				out.write("HTTP/1.0 200 OK\r\n\r\n#EXTM3U\nhttp://a.test/1.mp3\n".getBytes("UTF-8"));
				out.flush();
				// Cancelling only after the builder reports running, plus a further 100 ms, makes
				// the cancel land while the worker is blocked on the stalled socket, not before
				// the read begins.
				while (!builder.isRunning())
					Thread.sleep(5);
				Thread.sleep(100);
				builder.cancel();
				// The bounded join lets a build that ignores cancel fail the isAlive check instead
				// of hanging the run. The client socket stays open until then, so the stall holds.
				worker.join(5000);
			}
			assertFalse(worker.isAlive());
			assertTrue(builder.isCancelled());
			assertNull(result[0]);
		}
	}

	@Test
	public void savedPlaylistLoadsBackWithItsSaveTime() throws Exception {
		Playlist p = list("Audio485584/playlist", "http://a.test/1.mp3", "http://a.test/2.mp3");
		p.getItem(1).artist = "Kutilang";
		p.setCurrentIndex(1);
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
		// The id contains a slash, so the file name is given separately.
		saver.save(context, "Audio485584_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Audio485584_playlist.json");
		Playlist loaded = loader.getPlaylist(context);
		assertFalse(loader.hasFailed() || loader.isLoading());
		// The loader reports the saver's timestamp, so the save time travels inside the file. The
		// current index and an item field changed after building also come back.
		assertEquals(saver.timestamp, loader.timestamp);
		assertTrue(loaded.sameAs(p) && loaded.matches(p));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals("Kutilang", loaded.getItem(1).artist);
	}

	@Test
	public void loadReportsMissingCorruptAndCancelledFiles() throws Exception {
		try {
			// A name with no saved file throws FileNotFoundException from load itself.
			new Playlist.PlaylistLoader().load(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// getFileStreamPath is the app's private files folder, where load looks for a bare name. A
		// JSON whose tracks is a number marks the loader failed instead of throwing.
		write(context.getFileStreamPath("bad.json"), "{\"tracks\": 1}");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "bad.json");
		assertTrue(loader.hasFailed());

		new Playlist.PlaylistLoader(list("a", "1")).save(context, "good.json");
		loader = new Playlist.PlaylistLoader();
		// A loader already marked CANCELLED before load stays cancelled and hands out no playlist.
		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		loader.load(context, "good.json");
		assertTrue(loader.isCancelled());
		assertNull(loader.getPlaylist(context));
	}

	@Test
	public void audioItemSurvivesAParcelAndItsSourceDecidesTheTests() {
		// fromType accepts " Remote ", with spaces and mixed case, as the remote source.
		AudioItem item = new AudioItem("http://a.test/1.mp3", "One", "first", AudioItem.Source.fromType(" Remote "));
		item.year = "2019";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The parcel must be rewound to position 0 before it is read back.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		// areSame treats two nulls as the same and null against an item as different.
		assertTrue(copy.isSameTrack(item) && AudioItem.areSame(copy, item) && AudioItem.areSame(null, null));
		assertEquals("2019", copy.year);
		assertFalse(AudioItem.areSame(null, item) || item.isSameTrack(AudioItem.empty()));

		// REMOTE is cacheable and a stream. LIVE is a stream but not cacheable. ASSET is neither,
		// and is the only source that counts as an asset.
		assertTrue(item.isCacheable() && item.isStream() && !item.isAsset() && !item.source.isLive());
		AudioItem live = new AudioItem("http://a.test/live", "", "", AudioItem.Source.LIVE);
		assertTrue(!live.isCacheable() && live.isStream() && live.source.isLive());
		AudioItem asset = new AudioItem("a.mp3", "", "", AudioItem.Source.ASSET);
		assertTrue(!asset.isCacheable() && !asset.isStream() && asset.isAsset());
	}

	private static void write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}
}
