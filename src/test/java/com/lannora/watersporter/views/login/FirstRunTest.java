package com.lannora.watersporter.views.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.watersporter.StubTest;
import com.lannora.watersporter.views.menu.MenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FirstRunTest extends StubTest {

	@Test
	public void launcherSendsAnonymousUserToLoginOnce() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		Intent login = shadowOf(menu).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		waitFor(() -> stub.address().equals(SettingsManager.getSharedObject().ServerAddress)
				&& SettingsManager.getSharedObject().TermsOfUseUrl != null);
	}
}
