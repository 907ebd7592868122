/*
 * Repeats a task on the main looper: start() posts a tick that runs the task and reposts itself
 * every INTERVAL_MS, and stop() clears the flag and removes the pending tick so the chain ends.
 */
package com.peldador.kicauburungkutilangribut;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start() and stop(), e.g. to blink a label. */
public class BlinkController {
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkController(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				// Reposting after each run keeps the chain going until stop() removes it; the
				// running flag keeps a second chain from starting.
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/** Does nothing when already running, so repeated Paused broadcasts keep one blink going. */
	public void start() {
		if (!running) {
			running = true;
			handler.post(tick);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
