/*
 * Tests the server-driven menu: MenuActivity shows its options as HTML in a WebView, stores them
 * in the MenuOption and ActionEvent tables, and turns link taps into intents or confirmation
 * dialogs. open builds the screen and waits for both the page and the type names; html reads the
 * last loaded page; tap finds a link by title and hands its href to the WebViewClient. options,
 * message and names read the menu, the dialog text and the server replies that the assertions
 * need. Tests that tap links rely on open having already consumed the first-run login prompt, so
 * the next started activity is the one the tap caused.
 */
package com.lannora.watersporter.views.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.content.Intent;
import android.webkit.WebView;

import com.lannora.baseobjects.Activity;
import com.lannora.baseobjects.User;
import com.lannora.businesslogic.base.XMLRequest;
import com.lannora.businesslogic.managers.DatabaseManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.businesslogic.managers.TypeManager;
import com.lannora.businesslogic.LannoraService;
import com.lannora.watersporter.R;
import com.lannora.watersporter.StubTest;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@SuppressWarnings("unchecked")
public class MenuActivityTest extends StubTest {

	MenuActivity open(long parentId) {
		Intent i = new Intent(context, MenuActivity.class).putExtra("ObjectId", parentId);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, i).setup().get();
		// Waiting for the UIControl type name as well as the page means the type table has loaded
		// before any link is tapped.
		waitFor(() -> html(menu.menuWebView) != null && TypeManager.getSharedObject(context).getTypeName("UIControl", 1) != null);
		shadowOf(menu).getNextStartedActivity(); // the first-run login prompt
		return menu;
	}

	static String html(WebView w) {
		return shadowOf(w).getLastLoadDataWithBaseURL() == null ? null : shadowOf(w).getLastLoadDataWithBaseURL().data;
	}

	/** Taps the menu link titled so, as the WebView hands it to the client. */
	static Intent tap(MenuActivity menu, String title) {
		// The title goes into the pattern unescaped, so characters such as '.' or '(' in it act as
		// regex syntax; group 1 is the href just before the link text.
		Matcher m = Pattern.compile("href=\"([^\"]*)\">" + title + "<").matcher(html(menu.menuWebView));
		assertTrue(title, m.find());
		// shouldOverrideUrlLoading must return true, meaning the client handled the link itself.
		// The returned intent is null when the tap started nothing, as with the unavailable screen
		// below.
		assertTrue(shadowOf(menu.menuWebView).getWebViewClient().shouldOverrideUrlLoading(menu.menuWebView, m.group(1)));
		return shadowOf(menu).getNextStartedActivity();
	}

	int rows(String table) {
		return (int) android.database.DatabaseUtils.queryNumEntries(
				DatabaseManager.getSharedObject(context).getReadableDatabase(), table);
	}

	@Test
	public void homeMenuShowsServerOptionsAndOpensTheirScreens() {
		MenuActivity menu = open(0);
		assertTrue(html(menu.menuWebView).contains("Water calendar") && html(menu.menuWebView).contains(">User settings<"));
		// The home menu stores seven options with seven matching action events.
		assertEquals(7, rows("MenuOption"));
		assertEquals(7, rows("ActionEvent"));
		assertEquals("com.lannora.watersporter.MapActivity", tap(menu, "Map").getAction());
		Intent guide = tap(menu, "Harbour guide");
		assertEquals("com.lannora.watersporter.MenuActivity", guide.getAction());
		MenuActivity sub = open(guide.getLongExtra("ObjectId", 0));
		waitFor(() -> html(sub.menuWebView).contains("Harbour dues"));
		// The submenu page shows only its own options, so a home-only option and the settings link
		// are absent.
		assertFalse(html(sub.menuWebView).contains("Knots") || html(sub.menuWebView).contains(">User settings<"));
		// The submenu's options are added to the seven stored ones rather than replacing them,
		// which gives 13 rows.
		assertEquals(13, rows("MenuOption"));
	}

	@Test
	public void storedMenuServesForADayAndOffline() {
		open(0);
		SharedPreferences times = context.getSharedPreferences("requestTime", 0);
		// open recorded the fetch time under the key "MenuActivity"; a positive value shows that a
		// fetch took place.
		long fetched = times.getLong("MenuActivity", 0);
		assertTrue(fetched > 0);
		// With the server stopped, a reopen still shows the menu, so it came from the tables.
		stub.stop();
		assertTrue(html(open(0).menuWebView).contains("Knots"));
		// A time of 1 makes the stored menu look long out of date. With no active network the
		// stored menu is shown anyway, and the time staying at 1 shows that no fetch was recorded.
		times.edit().putLong("MenuActivity", 1).commit();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(html(open(0).menuWebView).contains("Knots"));
		assertEquals(1, times.getLong("MenuActivity", 0));
	}

	@Test
	public void submenuLinksOpenPagesAndAskBeforeSending() {
		saveLogin("eve@example.com", "harbour9");
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// no activity resolves, which the last tap of this test runs into.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MenuActivity menu = open(7);
		waitFor(() -> SessionManager.getSharedObject().user.RoleId > 0);
		// Submenu 7 alone stores six options here.
		assertEquals(6, rows("MenuOption"));
		Intent object = tap(menu, "Marina Sixhaven");
		assertEquals("com.lannora.watersporter.WebViewController", object.getAction());
		assertEquals(4, object.getLongExtra("ObjectTypeId", 0));
		assertEquals(1, object.getLongExtra("ObjectId", 0));
		assertEquals(stub.address() + "/dues.html", tap(menu, "Harbour dues").getStringExtra("Url"));
		// Item 1001 appears only in a logged-in user's options menu; the anonymous test finds 1002
		// instead.
		assertNotNull(options(menu).findItem(1001));

		tap(menu, "Harbour master Bob");
		assertEquals("Add Harbour master Bob as a friend?", message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// names joins the friends into one comma-separated string, so a substring match is enough.
		waitFor(() -> names(new XMLRequest(new User(), "User", "getFriends").SendSynchronized()).contains("Bob"));

		tap(menu, "Start sailing");
		assertEquals("Show the activity Start sailing on the map?", message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ((ArrayList<Activity>) new XMLRequest(new Activity(), "Activity", "getActivities")
				.SendSynchronized()).get(0).IsSelected);

		// The tap starts nothing, and the screen reports this with a dialog.
		assertEquals(null, tap(menu, "Harbour cam"));
		assertEquals("This screen is not available.", message());
	}

	@Test
	public void anonymousUserIsAskedToLogInFirst() {
		MenuActivity menu = open(7);
		assertNull(options(menu).findItem(1001));
		assertNotNull(options(menu).findItem(1002));
		tap(menu, "Harbour master Bob");
		assertEquals("Please log in first.", message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the dialog button posted, which starts the login
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.lannora.LoginViewController", shadowOf(menu).getNextStartedActivity().getAction());
	}

	@Test
	public void tabBarOpensItsScreensAndExitStopsTheService() {
		MenuActivity menu = open(0);
		// screens and tabs are paired by index, so both arrays must keep the same order and
		// length.
		String[] screens = { "map.MapActivity", "friends.FriendsActivity", "messages.MessageListActivity", "menu.MenuActivity" };
		int[] tabs = { R.id.btnMap, R.id.btnFriends, R.id.btnMessages, R.id.btnNext2Me };
		for (int t = 0; t < tabs.length; t++) {
			menu.findViewById(tabs[t]).performClick();
			assertEquals("com.lannora.watersporter.views." + screens[t],
					shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		// Item 1000 stops the app's background service and finishes the menu.
		shadowOf(menu).clickMenuItem(1000);
		assertEquals(LannoraService.class.getName(), shadowOf(menu).getNextStoppedService().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void blockMenuShowsItsPlaceholderOptions() {
		BlockMenuActivity block = Robolectric.buildActivity(BlockMenuActivity.class).setup().get();
		String page = html((WebView) block.findViewById(R.id.blockmenu));
		assertTrue(page.contains("<span>test0</span>") && page.contains("<span>test16</span>"));
	}

	static Menu options(MenuActivity menu) {
		// Builds a fresh menu on each call, so the result reflects the current login state.
		Menu m = new RoboMenu(menu);
		menu.onCreateOptionsMenu(m);
		return m;
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Appends each UserName followed by a comma; the argument must be an ArrayList of User, as
	 * getFriends returns.
	 */
	static String names(Object users) {
		StringBuilder s = new StringBuilder();
		for (User u : (ArrayList<User>) users)
			s.append(u.UserName).append(',');
		return s.toString();
	}
}
