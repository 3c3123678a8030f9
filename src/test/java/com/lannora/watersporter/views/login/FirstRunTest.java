/*
 * Checks the first launch of the menu screen with nobody logged in: it must start the login screen
 * once, and the stub server's settings, types and images must be loaded. After the activity is
 * paused and resumed, no second login screen may start.
 */
package com.lannora.watersporter.views.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.businesslogic.managers.TypeManager;
import com.lannora.watersporter.StubTest;
import com.lannora.watersporter.views.menu.MenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FirstRunTest extends StubTest {

	@Test
	public void launcherSendsAnonymousUserToLoginOnce() {
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity menu = controller.get();
		Intent login = shadowOf(menu).getNextStartedActivity();
		// The intent is taken straight from the menu's queue, so the login screen must be the
		// first activity it starts.
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Polls until four shared objects hold what the stub served: the server address, a
		// terms-of-use URL, a type value and image 1.
		waitFor(() -> stub.address().equals(SettingsManager.getSharedObject().ServerAddress)
				&& SettingsManager.getSharedObject().TermsOfUseUrl != null
				&& TypeManager.getSharedObject(menu).getTypeValue("UIControl", "MapActivity") == 1
				&& LannoraImageManager.getSharedObject(menu).getImageById(1) != null);

		// once only: back from the login screen, still anonymous, no second redirect
		controller.pause().resume();
		assertNull(shadowOf(menu).getNextStartedActivity());
	}
}
