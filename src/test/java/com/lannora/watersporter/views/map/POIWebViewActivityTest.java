/*
 * Drives the point-of-interest web page screen under Robolectric. It checks what the screen loads,
 * whether it exposes the "ServerRequest" JavaScript bridge, and how its bookmark menu item follows
 * the server. Every test builds the screen through open, which stores it in page; script,
 * bookmarkOption and bookmarked all read that field, so open must run first. The bookmark test
 * makes a round trip: a menu click changes the bookmark, and bookmarked confirms it by asking the
 * server through the page's own bridge.
 */
package com.lannora.watersporter.views.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.watersporter.R;
import com.lannora.watersporter.StubTest;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class POIWebViewActivityTest extends StubTest {

	POIWebViewActivity page;

	/**
	 * The action is set on the caller's intent before the build, and setup() takes the screen
	 * through create, start and resume, so its views and menu exist on return.
	 */
	POIWebViewActivity open(Intent intent) {
		page = Robolectric.buildActivity(POIWebViewActivity.class, intent.setAction("com.lannora.watersporter.WebViewController")).setup().get();
		return page;
	}

	/** Calls the page script's ServerRequest bridge as the page's JavaScript does. */
	String script(String object, String method, String... params) throws Exception {
		Object bridge = shadowOf((WebView) page.findViewById(R.id.poiwebview)).getJavascriptInterface("ServerRequest");
		// getMethod finds only public methods; setAccessible still lets invoke reach them when the
		// bridge's class itself is not public.
		Method addParam = bridge.getClass().getMethod("addParam", String.class, String.class);
		addParam.setAccessible(true);
		// params are read as name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException at the last name.
		for (int i = 0; i < params.length; i += 2)
			addParam.invoke(bridge, params[i], params[i + 1]);
		Method send = bridge.getClass().getMethod("send", String.class, String.class);
		send.setAccessible(true);
		return (String) send.invoke(bridge, object, method);
	}

	/**
	 * Returns the title of menu item 0, or null when the prepared menu has no such item, as an
	 * anonymous user's menu does.
	 */
	String bookmarkOption() {
		Menu menu = new RoboMenu(page);
		page.onPrepareOptionsMenu(menu);
		return menu.findItem(0) == null ? null : menu.findItem(0).getTitle().toString();
	}

	/**
	 * Looks for the chunk after a "<POI>" tag that starts with Id 1. If none does, it throws an
	 * AssertionError carrying the whole answer, and since that is an Error and not an Exception,
	 * the callers' catch blocks let it through.
	 */
	boolean bookmarked() throws Exception {
		String answer = script("POI", "getPOIsGroupedNearby", "Longitude", "4.904", "Latitude", "52.379", "Radius", "15");
		for (String poi : answer.split("<POI>"))
			if (poi.startsWith("<Id>1</Id>")) return poi.contains("<IsBookmarked>true</IsBookmarked>");
		throw new AssertionError(answer);
	}

	@Test
	public void showsTheObjectsPageAndTogglesItsBookmark() throws Exception {
		saveLogin("ann@example.com", "sail4ever");
		open(new Intent().putExtra("ObjectTypeId", 4L).putExtra("ObjectId", 1L).putExtra("PoiId", 1L).putExtra("IsBookmarked", false));
		waitFor(() -> shadowOf((WebView) page.findViewById(R.id.poiwebview)).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf((WebView) page.findViewById(R.id.poiwebview)).getLastLoadDataWithBaseURL().data.contains("<h1>Marina Sixhaven</h1>"));
		// The bookmark item is offered only once logged in (the anonymous test gets null), so the
		// menu is checked only after the login has set a positive role.
		waitFor(() -> SessionManager.getSharedObject().user.RoleId > 0);
		assertEquals("Add bookmark", bookmarkOption());
		shadowOf(page).clickMenuItem(0);
		waitFor(() -> { try { return bookmarked(); } catch (Exception e) { throw new AssertionError(e); } });
		assertEquals("Remove bookmark", bookmarkOption());
		shadowOf(page).clickMenuItem(0);
		waitFor(() -> { try { return !bookmarked(); } catch (Exception e) { throw new AssertionError(e); } });
	}

	@Test
	public void loadsTheUrlWithoutBookmarkForAnonymous() {
		open(new Intent().putExtra("Url", stub.address() + "/lock.html").putExtra("PoiId", 4L));
		assertEquals(stub.address() + "/lock.html", shadowOf((WebView) page.findViewById(R.id.poiwebview)).getLastLoadedUrl());
		assertNotNull(shadowOf((WebView) page.findViewById(R.id.poiwebview)).getJavascriptInterface("ServerRequest"));
		assertNull(bookmarkOption());
	}

	@Test
	public void anOutsidePageGetsNoServerBridge() {
		// A page on another host gets no bridge, while a page at the server's own address in the
		// test above does.
		open(new Intent().putExtra("Url", "http://www.example.com/page.html"));
		assertNull(shadowOf((WebView) page.findViewById(R.id.poiwebview)).getJavascriptInterface("ServerRequest"));
	}

	@Test
	public void aFailedPageClosesTheLoadingDialog() {
		// Object 999 gives a failing page, and the progress dialog must still be dismissed.
		open(new Intent().putExtra("ObjectTypeId", 4L).putExtra("ObjectId", 999L));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof android.app.ProgressDialog);
		waitFor(() -> !loading.isShowing());
	}
}
