/*
 * Binds each track of a Playlist to a row and turns a tap or long press on that row into a call
 * carrying its position. onCreateViewHolder inflates a row, and its RowHolder attaches the click
 * and context-menu listeners once. onBindViewHolder refills the title, description and
 * current-track marker each time a row is reused. The playlist field is the only shared state:
 * getItemCount, getItem, binding and addDownloadItems all read it, and setPlaylist replaces it and
 * rebinds every row.
 */
package com.peldador.kicauburungkutilangribut;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout the screen passes. The current track's row shows a
 * marker (pause while paused, play otherwise). A tap goes to the screen's ItemClickListener, a long
 * press opens the track's context menu through its OnTrackContextMenuListener, with the download
 * actions added for a cacheable track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	/**
	 * Receives the position read at the moment of the tap, not the position the row was bound at.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * An entry's index fixes its context-menu group as 11 plus the index: download and play is 11,
	 * download is 12 and delete download is 19. Reordering or inserting entries changes the ids
	 * the screens' handlers receive.
	 */
	private static final int[] DOWNLOAD_ACTIONS = {R.string.audio_context_menu_download_and_play,
			R.string.audio_context_menu_download, R.string.audio_context_menu_cancel_download,
			R.string.audio_context_menu_play, R.string.audio_context_menu_resume, R.string.audio_context_menu_pause,
			R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind, R.string.audio_context_menu_delete_download};

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final OnTrackContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null, since the constructor and setPlaylist accept any value; every reader here
	 * either checks for null or relies on a count of 0.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, OnTrackContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list may have changed, so every row is rebound rather than a range of rows.
		notifyDataSetChanged();
	}

	/** The AudioItem at a position, or null. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// No null check is needed here: with a null playlist getItemCount is 0, so no row is ever
		// bound.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so a track without a description takes no space in the row.
		holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
		boolean current = playlist.isCurrentIndex(position);
		// INVISIBLE keeps the marker's space on every row, so titles stay aligned whether or not a
		// row is the current one.
		holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		// Every state except Paused, stopped included, shows the play icon. The icon is set even
		// on hidden markers, so a reused row never keeps a stale one.
		holder.marker.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused
				? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		// Set and cleared on every bind, so a recycled row does not keep the activated state of
		// the track it showed before.
		holder.itemView.setActivated(current);
	}

	/**
	 * Built once per inflated row and reused across binds, so view lookups and listeners belong
	 * here rather than in onBindViewHolder.
	 */
	class RowHolder extends RecyclerView.ViewHolder {
		final TextView title, description;
		final ImageView marker;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			marker = (ImageView) row.findViewById(R.id.row_marker);
			// getAdapterPosition is read at tap time, so a row rebound to another track reports
			// its current position.
			row.setOnClickListener(v -> clickListener.onItemClick(getAdapterPosition()));
			row.setOnCreateContextMenuListener((menu, v, info) -> {
				// The screen's own items go in first; addDownloadItems then appends to the same
				// menu using the same position.
				menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
				addDownloadItems(menu, getAdapterPosition());
			});
		}
	}

	/**
	 * Adds the download actions of a cacheable track while caching is on: context-menu groups 11 to
	 * 19, which the screens' onContextItemSelected serve, each with the row position as item id.
	 */
	void addDownloadItems(ContextMenu menu, int position) {
		// The playlist may have been replaced between binding and the long press, so the item is
		// looked up again and may be null.
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		// All three conditions must hold, so a cacheable track gets no download actions while
		// caching is off. For example, on row 2 the last action, delete download, is added with
		// group 19 and item id 2.
		if (item != null && item.isCacheable() && CacheSettings.isCacheEnabled())
			for (int i = 0; i < DOWNLOAD_ACTIONS.length; i++)
				menu.add(11 + i, position, Menu.NONE, DOWNLOAD_ACTIONS[i]);
	}
}
