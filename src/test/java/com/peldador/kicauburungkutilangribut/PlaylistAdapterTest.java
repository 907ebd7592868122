/*
 * Puts PlaylistAdapter into a Robolectric RecyclerView and checks two things: that taps and long
 * presses on rows reach the listeners passed to the adapter, and that only the row at the
 * playlist's current index shows its marker. show builds the screen and wires both listeners to
 * record positions into clicks and menus. Each change to the adapter needs a layout pass before
 * view holders can be looked up by position.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	/**
	 * Positions the adapter passed to the tap listener, in the order they arrived; menus holds the
	 * positions for which the context menu callback ran.
	 */
	private final List<Integer> clicks = new ArrayList<>();
	private final List<Integer> menus = new ArrayList<>();
	private RecyclerView recycler;

	/**
	 * Each title also serves as the track's uri and description, and every track has type "asset";
	 * the playlist is returned so a test can move its current index.
	 */
	private Playlist show(String... titles) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String[] types = new String[titles.length];
		java.util.Arrays.fill(types, "asset");
		Playlist playlist = new Playlist.PlaylistBuilder("id", "x").addTracks(titles, titles, titles, types).build();
		recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		// The menu callback adds one item in group 6 whose id is the row's position, then records
		// that position.
		recycler.setAdapter(new PlaylistAdapter(activity, clicks::add, (ContextMenu menu, int position) -> {
			menu.add(6, position, 0, "Info");
			menus.add(position);
		}, playlist, R.layout.audio_list_row_audio485584));
		activity.setContentView(recycler);
		// Without a measure and layout pass the RecyclerView creates no view holders, so
		// findViewHolderForAdapterPosition would give null.
		layout();
		return playlist;
	}

	private void layout() {
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
	}

	private View marker(int position) {
		// Works only for a position that the last layout pass bound.
		return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_marker);
	}

	@Test
	public void tapAndLongPressReachTheScreensListeners() {
		show("Kutilang", "Murai", "Kenari");
		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		recycler.findViewHolderForAdapterPosition(2).itemView.performLongClick();
		assertEquals(1, (int) clicks.get(0));
		assertEquals(2, (int) menus.get(0));
		assertEquals(1, menus.size());
	}

	@Test
	public void currentTrackRowIsMarked() {
		Playlist playlist = show("Kutilang", "Murai");
		assertEquals(View.INVISIBLE, marker(0).getVisibility());
		playlist.setCurrentIndex(1);
		((PlaylistAdapter) recycler.getAdapter()).setPlaylist(playlist);
		layout();
		assertEquals(View.VISIBLE, marker(1).getVisibility());
		assertEquals(View.INVISIBLE, marker(0).getVisibility());
		assertEquals("Murai", ((AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(1)).title);
	}
}
