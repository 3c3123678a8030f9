/*
 * Checks the activity list and its detail screen, where two switches choose whether an activity
 * shows on the map and in the ticker. login signs in through SessionManager and waits for a role.
 * server opens a fresh list screen and reads one activity from it, so each check on server state
 * sees what a new load returns rather than the detail screen's own copy. The ticker switch depends
 * on the map switch: turning the map off clears and disables the ticker, and the ticker changes
 * only while the map is on.
 */
package com.lannora.watersporter.views.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.baseobjects.Activity;
import com.lannora.baseobjects.LannoraImageObject;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.watersporter.R;
import com.lannora.watersporter.StubTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ActivityActivityTest extends StubTest {

	/**
	 * Credentials are saved and settings loaded before the direct login; the wait ends once the
	 * session's user has a positive RoleId.
	 */
	private void login() {
		saveLogin("ann@example.com", "sail4ever");
		SettingsManager.getSharedObject().load(context);
		SessionManager.getSharedObject().doLogin(context, "ann@example.com", "sail4ever");
		waitFor(() -> SessionManager.getSharedObject().user.RoleId > 0);
	}

	/** The activity as the server now holds it, through a fresh list. */
	private Activity server(long id) {
		// Waits for all four activities to arrive, then returns the one with the given id, or null
		// if none has it.
		ActivityActivity list = Robolectric.buildActivity(ActivityActivity.class).setup().get();
		waitFor(() -> list.ActivityCategories.size() == 4);
		for (Activity a : list.ActivityCategories)
			if (a.Id == id)
				return a;
		return null;
	}

	private ActivityDetailActivity detail(long id) {
		return Robolectric.buildActivity(ActivityDetailActivity.class, new Intent().putExtra("ObjectId", id)).setup().get();
	}

	@Test
	public void listWithIconsOpensDetailWhoseSwitchesGoToTheServer() {
		login();
		ActivityActivity activities = Robolectric.buildActivity(ActivityActivity.class).setup().get();
		ListView list = activities.findViewById(R.id.activityList);
		// populateItems lays the adapter's rows out as children on each check. The wait ends only
		// with four children whose icons all have a drawable.
		waitFor(() -> {
			shadowOf(list).populateItems();
			for (int i = 0; i < list.getChildCount(); i++)
				if (((ImageView) list.getChildAt(i).findViewById(R.id.activity_image)).getDrawable() == null)
					return false;
			return list.getChildCount() == 4;
		});
		assertEquals("Sailing", ((TextView) list.getChildAt(0).findViewById(R.id.activityactivity_text)).getText().toString());

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent next = shadowOf(activities).getNextStartedActivity();
		assertEquals(ActivityDetailActivity.class.getName(), next.getComponent().getClassName());
		ActivityDetailActivity d = Robolectric.buildActivity(ActivityDetailActivity.class, next).setup().get();
		CheckBox map = d.findViewById(R.id.checkShowOnMap), ticker = d.findViewById(R.id.checkShowInTicker);
		assertEquals("Sailing", ((TextView) d.findViewById(R.id.labelActivityName)).getText().toString());
		assertTrue(map.isChecked() && ticker.isChecked() && ticker.isEnabled());

		// Unchecking the map switch also unchecks and disables the ticker switch, and both flags
		// are false on the server afterwards.
		map.performClick();
		assertFalse(map.isChecked() || ticker.isEnabled() || ticker.isChecked());
		Activity sailing = server(1);
		assertFalse(sailing.IsSelected || sailing.DisplayInTicker);
	}

	@Test
	public void tickerChangesOnlyWhileShownOnMap() {
		login();
		// Waits through a list screen for the four activities before the detail screen for
		// activity 2 opens.
		server(2);
		ActivityDetailActivity d = detail(2);
		CheckBox map = d.findViewById(R.id.checkShowOnMap), ticker = d.findViewById(R.id.checkShowInTicker);
		assertFalse(map.isChecked() || ticker.isEnabled());
		((View) ticker.getParent()).performClick();
		// The ticker's parent row was tapped while the map switch is off, and the ticker stays
		// unchecked.
		assertFalse(ticker.isChecked());

		((View) map.getParent()).performClick();
		assertTrue(map.isChecked() && ticker.isEnabled());
		Activity windsurfing = server(2);
		assertTrue(windsurfing.IsSelected);
		assertFalse(windsurfing.DisplayInTicker);

		((View) ticker.getParent()).performClick();
		assertTrue(ticker.isChecked());
		assertTrue(server(2).DisplayInTicker);

		// Tapping the checkbox itself, not its row, reaches the server as well.
		ticker.performClick();
		assertFalse(server(2).DisplayInTicker);
	}

	@Test
	public void detailWithoutItsActivityIgnoresTogglesAndImages() {
		// Id 99 matches no activity and no login happened. The row taps and the image notification
		// for image Id 1 must neither throw nor finish the screen.
		ActivityDetailActivity d = detail(99);
		((View) d.findViewById(R.id.checkShowOnMap).getParent()).performClick();
		((View) d.findViewById(R.id.checkShowInTicker).getParent()).performClick();
		LannoraImageObject logo = new LannoraImageObject();
		logo.Id = 1;
		LannoraImageManager.getSharedObject(context).notifyListeners(null, logo);
		assertFalse(d.isFinishing());
	}
}
