/*
 * Declares the callback through which a cache map reports a key's new cache or playback state.
 */
package com.peldador.kicauburungkutilangribut;

/**
 * Implemented by the owners of an AudioCacheMap; a map reports its changes to a StatusListener.
 */
public interface CacheEventListener {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
