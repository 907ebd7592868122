/*
 * Describes one playable track: its uri, its display text, optional tags and its Source, which
 * decides how the player opens it and what the screens offer for it. Identity is source, uri and
 * title together rather than object equality. The parcel form writes the fields in a fixed order
 * that CREATOR reads back in the same order.
 */
package com.peldador.kicauburungkutilangribut;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, because screens keep the track whose info is loading in
 * their instance state and hand tracks to SetRingtoneService.
 */
public class AudioItem implements Parcelable {
	/** Where a track comes from; parsed from the screens' {@code <Screen>_track_types} entries. */
	public enum Source {
		/** A file in the app's assets, relative to {@link Playlist#folder}. */
		ASSET,
		/** An audio file at a URL: it can be shared and downloaded to the cache. */
		REMOTE,
		/** A live (Shoutcast-style) stream: no length, no download, track info from the server. */
		LIVE,
		/** An M3U or PLS playlist at a URL; the builder expands it into its entries. */
		PLAYLIST;

		public boolean isLive() {
			return this == LIVE;
		}

		static Source fromType(String type) {
			// Trimmed and upper-cased with Locale.US, so " live " gives LIVE whatever the device
			// language; an unknown word throws IllegalArgumentException from valueOf.
			return valueOf(type.trim().toUpperCase(Locale.US));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** An item that is the same track as no real one: screens compare rows with it. */
	public static AudioItem empty() {
		// Empty strings with the ASSET source, so isSameTrack against it matches only another
		// empty asset item.
		return new AudioItem("", "", "", Source.ASSET);
	}

	/** The asset path of this track: under the playlist folder when one is set, as the screens open it. */
	public String assetPath(String folder) {
		// Example: folder birds and uri a.mp3 give birds/a.mp3; a null or empty folder gives
		// a.mp3.
		return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** A remote file that can be downloaded to the cache. */
	public boolean isCacheable() {
		return source == Source.REMOTE;
	}

	/** A track played from a URL, whose uri is worth sharing. */
	public boolean isStream() {
		return source == Source.REMOTE || source == Source.LIVE;
	}

	/** Same uri, title and source. Finding a track by uri alone is {@link Playlist#indexOfUri}. */
	public boolean isSameTrack(AudioItem other) {
		// TextUtils.equals counts two nulls as equal, so items that lack a title still match each
		// other.
		return other != null && other.source == source && TextUtils.equals(other.uri, uri)
				&& TextUtils.equals(other.title, title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and an item never do.
		return a == b || (a != null && a.isSameTrack(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The source is written by name, so it must be non-null here; CREATOR turns the name back
		// with valueOf.
		out.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The arguments are evaluated left to right, matching the write order of uri, title
			// and description; the source is filled in after the tags.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
