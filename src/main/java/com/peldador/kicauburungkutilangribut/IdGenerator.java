/*
 * Hands out increasing ints from one atomic counter shared by all threads.
 */
package com.peldador.kicauburungkutilangribut;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each is new, so a PendingIntent is never matched to an earlier
 * one that differs only in extras. The count starts from the clock so that codes from an earlier
 * run of the process (whose PendingIntents the system still holds) are not handed out again.
 */
public final class IdGenerator {
	/**
	 * The seed is the current time in whole seconds, which fits in an int. A restart begins above
	 * the previous run's codes as long as that run used fewer codes than the seconds it lasted.
	 */
	private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	private IdGenerator() {
	}

	public static int next() {
		return NEXT.getAndIncrement();
	}
}
