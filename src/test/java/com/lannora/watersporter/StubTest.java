/*
 * Shared setup for the Robolectric tests. Before each test it nulls every listed singleton and
 * LannoraActivity.firstTime, starts a StubServer on a free port with stubs/data.xml, and saves the
 * server's address in the app's preferences; after each test the server stops. The main looper is
 * paused, so posted work runs only when a test idles it, which waitFor does while polling.
 */
package com.lannora.watersporter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lannora.businesslogic.managers.SettingsManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import stubs.StubServer;

/**
 * Base of the job tests: starts the stub backend on a free port, points the app at it through the
 * saved "ServerAddress" setting, and clears the app's singletons between tests.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class StubTest {

	protected StubServer stub;
	protected Context context;

	/**
	 * Each class named here must keep its instance in a static field of its own type; only such
	 * fields are cleared, so other static state carries over between tests.
	 */
	private static final String[] SINGLETONS = {
			"com.lannora.businesslogic.managers.CommunicationManager",
			"com.lannora.businesslogic.managers.SocialNetworkManager",
			"com.lannora.businesslogic.managers.LannoraActivityManager",
			"com.lannora.businesslogic.managers.SettingsManager",
			"com.lannora.businesslogic.managers.LocationManager",
			"com.lannora.businesslogic.managers.LannoraImageManager",
			"com.lannora.businesslogic.managers.FriendsManager",
			"com.lannora.businesslogic.managers.TypeManager",
			"com.lannora.businesslogic.managers.MessageManager",
			"com.lannora.businesslogic.managers.POIManager",
			"com.lannora.businesslogic.managers.DatabaseManager",
			"com.lannora.businesslogic.managers.SessionManager",
			"com.lannora.businesslogic.managers.ServerManager",
			"com.lannora.watersporter.views.map.FriendsMap",
			"com.lannora.watersporter.managers.ArticleManager" };

	@Before
	public void startStub() throws Exception {
		for (String name : SINGLETONS) {
			for (Field field : Class.forName(name).getDeclaredFields()) {
				// Matches by declared type, for example ServerManager's private static
				// ServerManager _instance.
				if (Modifier.isStatic(field.getModifiers()) && field.getType().getName().equals(name)) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		Field firstTime = LannoraActivity.class.getDeclaredField("firstTime");
		firstTime.setAccessible(true);
		// Set to true so every test sees a first run again.
		firstTime.set(null, true);

		stub = StubServer.start(0, "stubs/data.xml");
		context = RuntimeEnvironment.getApplication();
		// Written before any manager loads settings, so every request goes to this stub.
		context.getSharedPreferences(SettingsManager.PREFS_NAME, 0).edit()
				.putString("ServerAddress", stub.address()).commit();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Stores credentials as a logged-in user of the stub's data has them. */
	protected void saveLogin(String email, String password) {
		context.getSharedPreferences(SettingsManager.PREFS_NAME, 0).edit()
				.putString("email", email).putString("password", password).commit();
	}

	/** Runs the main looper until the condition holds (requests answer on a background thread). */
	protected void waitFor(BooleanSupplier condition) {
		// Ten-second deadline; each round idles the main looper, checks the condition, then sleeps
		// 20 ms so background replies can arrive.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		throw new AssertionError("condition not met in time");
	}
}
