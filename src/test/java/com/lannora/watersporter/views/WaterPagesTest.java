/*
 * Tests the calendar, knots, definitions and AIS map screens against the stub backend. It reads
 * the HTML each screen renders through NewsTest.page, and the WebView shadow's last loaded URL.
 * The calendar and definitions tests then stop the stub and open the screen again to see that
 * earlier data still shows. The AIS test supplies a last known location and then removes the
 * network.
 */
package com.lannora.watersporter.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.R;
import com.lannora.watersporter.StubTest;
import com.lannora.watersporter.views.calendar.WaterCalendarActivity;
import com.lannora.watersporter.views.calendar.WaterCalendarDetailsActivity;
import com.lannora.watersporter.views.knots.WaterKnotsActivity;
import com.lannora.watersporter.views.map.AISMapActivity;
import com.lannora.watersporter.views.news.NewsTest;
import com.lannora.watersporter.views.watersportdefinition.WaterSportDefinitionActivity;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class WaterPagesTest extends StubTest {

	/**
	 * Cuts html from at up to the next "<h3", or to the end. at points at the '>' that closes a
	 * week heading's opening tag, so the search skips that heading and stops at the next one.
	 */
	static String week(String html, int at) {
		int next = html.indexOf("<h3", at);
		return html.substring(at, next < 0 ? html.length() : next);
	}

	@Test
	public void calendarListsEventsByWeekAndOpensOne() {
		ActivityController<WaterCalendarActivity> ctl = Robolectric.buildActivity(WaterCalendarActivity.class).setup();
		WaterCalendarActivity a = ctl.get();
		waitFor(() -> NewsTest.page(a).contains("Canal clean-up"));
		String html = NewsTest.page(a);
		Calendar c = Calendar.getInstance();
		// Today and eight days later always fall in different weeks, because a week is seven days.
		int week = c.get(Calendar.WEEK_OF_YEAR);
		c.add(Calendar.DAY_OF_YEAR, 8);
		int later = c.get(Calendar.WEEK_OF_YEAR);
		int w1 = html.indexOf(">Week " + week + "<"), w2 = html.indexOf(">Week " + later + "<");
		// Both headings exist and are different ones.
		assertTrue(w1 >= 0 && w2 >= 0 && w1 != w2);
		assertTrue(week(html, w1).contains("Harbour open day") && week(html, w1).contains("Evening regatta"));
		assertTrue(week(html, w2).contains("Canal clean-up"));
		// Evening regatta appears once, not under both weeks.
		assertEquals(html.indexOf("Evening regatta"), html.lastIndexOf("Evening regatta"));
		Intent open = NewsTest.follow(a, "Evening regatta");
		assertEquals(WaterCalendarDetailsActivity.class.getName(), open.getComponent().getClassName());
		// The event id travels as a string extra.
		assertEquals("2", open.getStringExtra("eventId"));
		WaterCalendarDetailsActivity details = Robolectric.buildActivity(WaterCalendarDetailsActivity.class, open).setup().get();
		assertEquals("Evening regatta", ((TextView) details.findViewById(R.id.lblTitle)).getText().toString());
		assertEquals("Three races on the IJ.", ((TextView) details.findViewById(R.id.lblMessage)).getText().toString());
		// Running the lifecycle through to destroy must take the screen off ServerManager's
		// listeners.
		ctl.pause().resume().pause().stop().destroy();
		assertFalse(ServerManager.getSharedObject().listeners.contains(a));

		stub.stop();
		// With the server down, a new calendar screen still shows events from the earlier load.
		assertTrue(NewsTest.page(Robolectric.buildActivity(WaterCalendarActivity.class).setup().get()).contains("Harbour open day"));
	}

	@Test
	public void knotsShowTheIndexAKnotAndBackTheIndex() throws Exception {
		WaterKnotsActivity a = Robolectric.buildActivity(WaterKnotsActivity.class).setup().get();
		WebView w = a.findViewById(R.id.newswebview);
		String index = "file:///android_asset/knots/index.htm", knot = "file:///android_asset/knots/bowline.htm";
		assertEquals(index, shadowOf(w).getLastLoadedUrl());
		// Opening the asset shows bowline.htm exists, so a failed load below cannot come from a
		// missing file.
		a.getAssets().open("knots/bowline.htm").close();
		// Acts as WebView would: the URL is loaded only when the client does not take it over.
		if (!shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, knot))
			w.loadUrl(knot);
		assertEquals(knot, shadowOf(w).getLastLoadedUrl());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The screen handles Back by returning to the index instead of finishing.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(index, shadowOf(w).getLastLoadedUrl());
		assertFalse(a.isFinishing());
	}

	@Test
	public void definitionsGroupedByFirstLetterStoredForADay() throws Exception {
		// Private static count of live LannoraActivity instances; the new screen must raise it by
		// one.
		Field alive = LannoraActivity.class.getDeclaredField("aliveActvities");
		alive.setAccessible(true);
		int before = alive.getInt(null);
		ActivityController<WaterSportDefinitionActivity> ctl = Robolectric.buildActivity(WaterSportDefinitionActivity.class).setup();
		WaterSportDefinitionActivity a = ctl.get();
		waitFor(() -> NewsTest.page(a).contains("Starboard"));
		assertEquals(before + 1, alive.getInt(null));
		WebView w = a.findViewById(R.id.newswebview);
		// After following a link on the definitions page, Back must load no URL and keep the list
		// on screen.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "file:///android_asset/knots/bowline.htm");
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(shadowOf(w).getLastLoadedUrl());
		assertTrue(NewsTest.page(a).contains("Starboard") && !a.isFinishing());
		// Pausing must remove the screen from ServerManager's listeners even though the screen is
		// not destroyed.
		ctl.pause().resume().pause();
		assertFalse(ServerManager.getSharedObject().listeners.contains(a));
		// With the definitions stripped out, terms must sit under first-letter headings in order,
		// and in order inside each group: Beam reach comes before Bow under B.
		assertTrue(NewsTest.page(a).replaceAll("<dd>[^<]*</dd>", "").matches(
				"(?s).*<h2>A</h2><dl><dt>Aft</dt></dl><h2>B</h2><dl><dt>Beam reach</dt><dt>Bow</dt></dl><h2>J</h2><dl><dt>Jib</dt></dl><h2>S</h2><dl><dt>Starboard</dt></dl>.*"));

		stub.stop();
		// A new screen with the server down still shows the stored definitions.
		assertTrue(NewsTest.page(Robolectric.buildActivity(WaterSportDefinitionActivity.class).setup().get()).contains("Beam reach"));
	}

	@Test
	public void aisMapOnlineAtLastLocationOfflineDialog() {
		Location here = new Location("gps");
		here.setLatitude(52.37);
		here.setLongitude(4.89);
		here.setTime(System.currentTimeMillis());
		shadowOf(context.getSystemService(android.location.LocationManager.class)).setLastKnownLocation("gps", here);
		AISMapActivity a = Robolectric.buildActivity(AISMapActivity.class).setup().get();
		WebView w = a.findViewById(R.id.newswebview);
		// The map URL carries the longitude as centerx and the latitude as centery.
		assertTrue(shadowOf(w).getLastLoadedUrl().endsWith("centerx=4.89&centery=52.37"));

		// With no active network, the screen is expected to skip loading and show the
		// no-connection dialog.
		shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		AISMapActivity off = Robolectric.buildActivity(AISMapActivity.class).setup().get();
		assertNull(shadowOf((WebView) off.findViewById(R.id.newswebview)).getLastLoadedUrl());
		assertEquals(context.getString(R.string.no_network_connection),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
