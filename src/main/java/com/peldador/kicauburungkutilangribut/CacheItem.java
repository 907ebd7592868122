/*
 * A serializable record for one cached track; empty() gives a fresh item that is not downloaded,
 * has an empty file name, state NONE and progress zero.
 */
package com.peldador.kicauburungkutilangribut;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: where a track's file lives, whether it is fully downloaded, its
 * cache or playback state and its saved playback position.
 */
public class CacheItem implements Serializable {
	/**
	 * Pins the serialized form's version, so a stored item still reads back while the field layout
	 * stays as it is.
	 */
	private static final long serialVersionUID = 1L;

	public enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR}

	public boolean downloaded;
	/** The name of the cached file in the cache directory; AudioCacheMap.getPath gives its path. */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
