/*
 * Keeps the routine registry static so routines can be added or removed whether or not the service
 * exists. The static running field tells addRoutine and removeRoutine whether to start or shut
 * down a routine at once.
 */
package com.lannora.businesslogic;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lannora.businesslogic.base.LannoraRoutine;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;

/**
 * Runs the registered routines on the main thread: starts them with the service as their context,
 * looks every CHECK milliseconds which are due (LannoraRoutine.updateTime) and runs those, and
 * shuts them down when the service ends. Routines added before the service runs start with it.
 */
public class LannoraService extends Service {
	public static final long CHECK = 1000;

	/**
	 * Insertion-ordered, so routines run in the order they were added; adding the same routine
	 * twice is ignored, and it is not started again.
	 */
	private static final LinkedHashSet<LannoraRoutine> routines = new LinkedHashSet<LannoraRoutine>();
	private static LannoraService running;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			long now = new Date().getTime();
			// Iterates over a copy because a routine may add or remove routines while it runs;
			// contains skips routines removed earlier in this pass.
			for (LannoraRoutine routine : new ArrayList<LannoraRoutine>(routines)) {
				// Due before the next check counts as due now.
				if (routines.contains(routine) && routine.updateTime < now + CHECK)
					routine.run();
			}
			// The tick reposts itself, so it runs until onDestroy removes it.
			handler.postDelayed(this, CHECK);
		}
	};

	public static boolean isRunning() {
		return running != null;
	}

	public static void addRoutine(LannoraRoutine routine) {
		if (routines.add(routine) && running != null)
			running.start(routine);
	}

	public static void removeRoutine(LannoraRoutine routine) {
		if (routines.remove(routine) && running != null)
			routine.shutdown();
	}

	private void start(LannoraRoutine routine) {
		routine.context = this;
		routine.startup();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the routines start, so a routine that adds another during startup gets that
		// one started at once.
		running = this;
		for (LannoraRoutine routine : new ArrayList<LannoraRoutine>(routines))
			start(routine);
		handler.post(tick);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		// Cleared before the shutdowns, so a removeRoutine call made during shutdown does not shut
		// a routine down a second time.
		running = null;
		for (LannoraRoutine routine : new ArrayList<LannoraRoutine>(routines))
			routine.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
