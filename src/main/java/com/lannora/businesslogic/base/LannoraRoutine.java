/*
 * Base class whose public timing fields LannoraService reads and subclasses adjust between runs.
 */
package com.lannora.businesslogic.base;

import android.content.Context;

import java.util.Date;

/**
 * A job LannoraService runs on its tick while the service runs. run() is due once the wall-clock
 * time reaches updateTime; each run sets the next one tickRate ticks ahead, stretched while
 * replies come back empty (noObjectCount), up to MAX_BACKOFF times more. wakeUp() makes it due
 * at once.
 */
public abstract class LannoraRoutine {
	/** One tick, in milliseconds. */
	public static final long TICK = 15000;
	public static final int MAX_BACKOFF = 4;

	/** The service, from startup on. */
	public Context context;
	public int tickRate = 1;
	public long updateTime;
	public int noObjectCount;

	public void startup() {
		// Zero is always in the past, so the service runs the routine on its first check.
		updateTime = 0;
	}

	public void run() {
		// Example: tickRate 2 with noObjectCount 3 gives 2 × 15000 × 4 = 120000 ms; a count of 4
		// or more caps the delay at 5 times, 150000 ms.
		updateTime = new Date().getTime() + tickRate * TICK * (1 + Math.min(noObjectCount, MAX_BACKOFF));
	}

	public void shutdown() {
	}

	public void wakeUp() {
		noObjectCount = 0;
		updateTime = 0;
	}
}
