package com.peldador.kicauburungkutilangribut;

/** Placeholder holding only the playback-state enum that Playlist uses; the AudioService issue replaces it. */
public class AudioService extends android.app.Service { public enum PlaybackState { Preparing, Playing, Paused, Stopped } @Override public android.os.IBinder onBind(android.content.Intent i) { return null; } }
