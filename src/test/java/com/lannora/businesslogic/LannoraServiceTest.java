/*
 * Checks how the MessageManager routine is scheduled inside LannoraService. After logging in
 * against the stub, the test reads the routine out by reflection. It then advances the main looper
 * in multiples of LannoraService.CHECK and watches when updateTime moves and noObjectCount grows.
 */
package com.lannora.businesslogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lannora.businesslogic.base.LannoraRoutine;
import com.lannora.businesslogic.managers.MessageManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.watersporter.StubTest;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class LannoraServiceTest extends StubTest {

	/**
	 * Advances the paused main looper by n service checks, running every task that falls due in
	 * that time.
	 */
	private void ticks(int n) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LannoraService.CHECK * n));
	}

	@Test
	public void messageRoutineRunsOnItsTickAtOnceAfterWakeUpAndLaterWhileEmpty() throws Exception {
		SettingsManager.getSharedObject().load(context);
		SessionManager.getSharedObject().doLogin(context, "ann@example.com", "sail4ever");
		waitFor(() -> SessionManager.getSharedObject().user.RoleId > 0);

		MessageManager messages = MessageManager.getSharedObject(context);
		messages.startUpdating();
		// updateRoutine is private, so reflection is the only way to read its schedule.
		Field field = MessageManager.class.getDeclaredField("updateRoutine");
		field.setAccessible(true);
		LannoraRoutine routine = (LannoraRoutine) field.get(messages);

		// added before the service runs: started with the service as context, run on the first tick
		ServiceController<LannoraService> service = Robolectric.buildService(LannoraService.class).create();
		assertTrue(LannoraService.isRunning());
		assertEquals(service.get(), routine.context);
		waitFor(() -> messages.messages.size() == 4);

		// not due again for a tick of 15 s
		long next = routine.updateTime;
		// Three checks do not reach the next run, so updateTime must stay where it was.
		ticks(3);
		assertEquals(next, routine.updateTime);

		// woken: runs on the next check; the empty reply counts
		messages.wakeUp();
		ticks(1);
		long now = System.currentTimeMillis();
		// The 2000 ms of slack covers the time between the routine scheduling itself and this
		// clock read: updateTime must land within (TICK - 2000, TICK] of now.
		assertTrue(routine.updateTime - now > LannoraRoutine.TICK - 2000 && routine.updateTime - now <= LannoraRoutine.TICK);
		waitFor(() -> routine.noObjectCount == 1);

		// once due after an empty reply, the next run comes twice as late
		routine.updateTime = 0;
		// With updateTime at 0 the routine is overdue, so the very next check runs it.
		ticks(1);
		now = System.currentTimeMillis();
		assertTrue(routine.updateTime - now > 2 * LannoraRoutine.TICK - 2000 && routine.updateTime - now <= 2 * LannoraRoutine.TICK);
		waitFor(() -> routine.noObjectCount == 2);

		// isRunning must follow the service's lifecycle both ways.
		service.destroy();
		assertTrue(!LannoraService.isRunning());
	}
}
