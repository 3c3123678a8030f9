/*
 * Checks the map marker settings screen, a ListView of POI categories fetched from the server, for
 * a logged-in, an anonymous and an offline user. login saves the credentials, loads the settings
 * and waits until the session user has a RoleId above 0, which must happen before the screen asks
 * for categories. open builds the screen, waits for the expected row count and lays the rows out
 * so title and box can read row views by position. Tests reopen the screen to see what the server
 * now holds, not what the list kept in memory.
 */
package com.lannora.watersporter.views.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.watersporter.R;
import com.lannora.watersporter.StubTest;
import com.lannora.watersporter.views.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class MapMarkerSettingsTest extends StubTest {

	private void login() {
		saveLogin("ann@example.com", "sail4ever");
		SettingsManager.getSharedObject().load(context);
		SessionManager.getSharedObject().doLogin(context, "ann@example.com", "sail4ever");
		waitFor(() -> SessionManager.getSharedObject().user.RoleId > 0);
	}

	/** Opens the screen and waits for its rows (from the server), laid out. */
	private ListView open(Intent intent, int rows) {
		ListView list = Robolectric.buildActivity(MapMarkerSettings.class, intent).setup().get().findViewById(R.id.markersettingList);
		// Waits on the adapter count, since rows arrive from the server after setup returns.
		waitFor(() -> list.getAdapter().getCount() == rows);
		// populateItems creates the row views; without it getChildAt answers null and title and
		// box fail.
		shadowOf(list).populateItems();
		return list;
	}

	private static String title(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.markersetting_text)).getText().toString();
	}

	private static CheckBox box(ListView list, int row) {
		return list.getChildAt(row).findViewById(R.id.category_image);
	}

	@Test
	public void categoryWithChildrenOpensThemAndLeafTapsSelectOnServer() {
		login();
		// A null Intent opens the top level, where four categories are expected.
		ListView top = open(null, 4);
		assertEquals("Harbours", title(top, 0));
		assertEquals("Notes", title(top, 2));
		// A category with children shows the more indicator and hides its checkbox, while a leaf
		// such as row 2 shows its selection.
		assertEquals(View.GONE, box(top, 0).getVisibility());
		assertEquals(View.VISIBLE, top.getChildAt(0).findViewById(R.id.more_indicator).getVisibility());
		assertTrue(box(top, 2).isChecked());

		top.performItemClick(top.getChildAt(0), 0, 0);
		// Tapping a parent must start the same screen for a result; its Intent names the parent as
		// poiCategoryId, read back as a long with 0 if the extra is missing.
		IntentForResult children = shadowOf((android.app.Activity) top.getContext()).getNextStartedActivityForResult();
		assertEquals(1, children.intent.getLongExtra("poiCategoryId", 0));
		ListView harbours = open(children.intent, 2);
		assertEquals("Marinas", title(harbours, 0));
		assertTrue(box(harbours, 0).isChecked() && box(harbours, 1).isChecked());

		harbours.performItemClick(harbours.getChildAt(0), 0, 0);
		// A leaf tap flips its box at once; the reopened screen below must agree, so the change
		// has to reach the server and not only the view.
		assertFalse(box(harbours, 0).isChecked());
		ListView again = open(children.intent, 2);
		assertFalse(box(again, 0).isChecked());
		// Only the tapped row changes; the other child keeps its selection.
		assertTrue(box(again, 1).isChecked());

		again.performItemClick(again.getChildAt(0), 0, 0);
		assertTrue(box(again, 0).isChecked());
		// The second tap must restore the selection, again confirmed by a freshly built screen.
		assertTrue(box(open(children.intent, 2), 0).isChecked());
	}

	@Test
	public void afterLoggingInTheScreenShowsItsCategories() {
		ActivityController<MapMarkerSettings> c = Robolectric.buildActivity(MapMarkerSettings.class).setup();
		login();
		// The screen is built before login, so the categories can only arrive if pause and resume
		// make it fetch again.
		ListView list = c.pause().resume().get().findViewById(R.id.markersettingList);
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertTrue(list.isShown());
	}

	@Test
	public void anonymousUserIsAskedToLogInAndOfflineShowsTheDialog() {
		MapMarkerSettings anonymous = Robolectric.buildActivity(MapMarkerSettings.class).setup().get();
		// Drains anything the anonymous screen started during setup, so only the login button's
		// intent is checked next.
		while (shadowOf(anonymous).getNextStartedActivity() != null)
			;
		anonymous.findViewById(R.id.btnLogin).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(anonymous).getNextStartedActivity().getComponent().getClassName());

		login();
		// Logged in but offline: the no-network dialog appears during setup, and its positive
		// button must finish the screen.
		shadowOf((ConnectivityManager) context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		MapMarkerSettings offline = Robolectric.buildActivity(MapMarkerSettings.class).setup().get();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.no_network_connection), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(offline::isFinishing);
	}
}
