/*
 * Drives the news screens under Robolectric against the server that StubTest starts, reading what
 * each screen rendered into its WebView. page turns the WebView's last loaded HTML into text, and
 * follow turns a link on that page into the Intent it starts. Together they let tests walk from
 * the publisher list to the article list and on to an article, as a user would. Several tests stop
 * the server part-way to check that a day's stored data still renders. ArticleManager is also
 * checked directly, including clearing its static _instance by reflection so a new manager starts
 * with empty memory.
 */
package com.lannora.watersporter.views.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.lannora.baseobjects.Article;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.watersporter.R;
import com.lannora.watersporter.StubTest;
import com.lannora.watersporter.managers.ArticleManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

public class NewsTest extends StubTest {

	/**
	 * Answers the HTML last passed to loadDataWithBaseURL on the news WebView, or an empty string
	 * before any such load, so waitFor conditions can call contains without a null check. HTML
	 * loaded through plain loadData is not seen here, which is why
	 * newsArticleShowsFirstArticleOfPublication1 reads getLastLoadData itself.
	 */
	public static String page(Activity a) {
		WebView w = a.findViewById(R.id.newswebview);
		return shadowOf(w).getLastLoadDataWithBaseURL() == null ? "" : String.valueOf(shadowOf(w).getLastLoadDataWithBaseURL().data);
	}

	/** Follows the page's link named title as the WebView would, and answers the screen it starts. */
	public static Intent follow(Activity a, String title) {
		// The anchor text must follow the closing quote and bracket directly, so title must be the
		// first text inside the link. title is also compiled as part of the regex, so a character
		// such as a dot in it matches any character.
		Matcher m = Pattern.compile("href=\"([^\"]+)\">" + title).matcher(page(a));
		assertTrue(m.find());
		WebView w = a.findViewById(R.id.newswebview);
		// Drains intents started earlier, for example during setup, so the one read at the end is
		// the one this link starts.
		while (shadowOf(a).getNextStartedActivity() != null)
			;
		// Hands the href to the installed WebViewClient as a tap would; the assertion requires the
		// client to take the URL over itself, here by starting a screen.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, m.group(1)));
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void publishersOpenTheirArticlesStoredForADay() {
		NewsPublisherListActivity list = Robolectric.buildActivity(NewsPublisherListActivity.class).setup().get();
		waitFor(() -> page(list).contains("Harbour News"));
		Intent open = follow(list, "Watersport Weekly");
		// The Intent is kept because it carries whatever extras the publisher list put in, and it
		// is reused below to rebuild the article list offline.
		assertEquals(NewsArticleListActivity.class.getName(), open.getComponent().getClassName());
		NewsArticleListActivity articles = Robolectric.buildActivity(NewsArticleListActivity.class, open).setup().get();
		waitFor(() -> page(articles).contains("Season opens at Sixhaven"));
		assertTrue(page(articles).contains("New fuel pier"));
		// This title must not appear for Watersport Weekly; the manager test finds it under
		// category 232 instead of 231.
		assertFalse(page(articles).contains("Lock times change"));

		// a day's data comes from the tables, without the server
		stub.stop();
		// No waitFor here: the screens are built after the server stopped and are checked straight
		// after setup, so the content must come synchronously from what the first visit stored.
		assertTrue(page(Robolectric.buildActivity(NewsPublisherListActivity.class).setup().get()).contains("Watersport Weekly"));
		assertTrue(page(Robolectric.buildActivity(NewsArticleListActivity.class, open).setup().get()).contains("New fuel pier"));
	}

	@Test
	public void publisherWithoutArticlesShowsNoResultDialog() {
		// Publisher 23 is expected to have no articles, so the screen must report an empty answer
		// in a dialog rather than show an empty page.
		NewsArticleListActivity a = Robolectric.buildActivity(NewsArticleListActivity.class,
				new Intent().putExtra("publisherId", "23")).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Geen berichten gevonden.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// -1 is DialogInterface.BUTTON_POSITIVE; pressing it must end with the activity finishing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		waitFor(a::isFinishing);
	}

	@Test
	public void offlineWithNothingStoredShowsNoNetworkDialog() {
		// With no active network the device looks offline, and with nothing stored the dialog must
		// be up as soon as setup returns, since nothing is awaited.
		shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(NewsPublisherListActivity.class).setup();
		assertEquals(context.getString(R.string.no_network_connection),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void newsArticleShowsFirstArticleOfPublication1() {
		NewsArticleActivity a = Robolectric.buildActivity(NewsArticleActivity.class).setup().get();
		WebView w = a.findViewById(R.id.newswebview);
		// The article screen loads through loadData, not loadDataWithBaseURL, so page() would stay
		// empty for it.
		waitFor(() -> shadowOf(w).getLastLoadData() != null);
		assertTrue(shadowOf(w).getLastLoadData().data.contains("Watersport Weekly: the season opens at Sixhaven"));
	}

	@Test
	public void listsAreShownAsHtmlAndStopListeningWhenLeft() {
		NewsPublisherListActivity list = Robolectric.buildActivity(NewsPublisherListActivity.class).setup().get();
		waitFor(() -> page(list).contains("Harbour News"));
		// Both lists must be handed to the WebView with the text/html MIME type.
		assertEquals("text/html", shadowOf((WebView) list.findViewById(R.id.newswebview)).getLastLoadDataWithBaseURL().mimeType);
		Intent open = follow(list, "Watersport Weekly");
		NewsArticleListActivity articles = Robolectric.buildActivity(NewsArticleListActivity.class, open).setup().get();
		waitFor(() -> page(articles).contains("New fuel pier"));
		assertEquals("text/html", shadowOf((WebView) articles.findViewById(R.id.newswebview)).getLastLoadDataWithBaseURL().mimeType);
		// the day's articles come from the table: no request ends the listening, leaving does
		NewsArticleListActivity again = Robolectric.buildActivity(NewsArticleListActivity.class, open).setup().pause().get();
		assertFalse(ServerManager.getSharedObject().listeners.contains(again));
	}

	@Test
	public void newsArticleStaysOpenWithoutArticlesOrServer() throws Exception {
		stub.stop();
		Path data = Files.createTempFile("news", ".xml");
		// The regex has no DOTALL flag, so it only strips NewsArticle elements whose start and end
		// tags share one line, and, because of the space, only tags that carry attributes;
		// anything else would stay and the server would still answer articles.
		Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/data.xml")), "UTF-8")
				.replaceAll("<NewsArticle .*</NewsArticle>", "").getBytes("UTF-8"));
		// Port 0 takes a new free port, so the saved ServerAddress must be updated next or the app
		// would keep calling the stopped server.
		stub = StubServer.start(0, data.toString());
		context.getSharedPreferences(SettingsManager.PREFS_NAME, 0).edit().putString("ServerAddress", stub.address()).commit();
		ArrayList<String> seen = new ArrayList<String>();
		// Records each request's method name as it returns or fails, so the test waits on the
		// exact request instead of on screen content.
		ServerManager.getSharedObject().listeners.add(new ServerListener() {
			public void RequestReturned(ServerRequest r) { seen.add(r.methodName); }
			public void RequestFailed(ServerRequest r) { seen.add(r.methodName + " failed"); }
			public void RequestLoading() {}
		});
		NewsArticleActivity a = Robolectric.buildActivity(NewsArticleActivity.class).setup().get();
		// The first open gets its empty answer; the server is then stopped so that a second open's
		// request fails, and the first activity must still not be finishing.
		waitFor(() -> seen.contains("getNewsArticlesByPublicationId"));
		stub.stop();
		Robolectric.buildActivity(NewsArticleActivity.class).setup();
		waitFor(() -> seen.contains("getNewsArticlesByPublicationId failed"));
		assertFalse(a.isFinishing());
		stub = StubServer.start(0, "stubs/data.xml"); // for stopStub
	}

	@Test
	public void articleManagerAsksOnceThenAnswersFromMemoryOrTable() throws Exception {
		// Settings are loaded from the context before the manager is first created, as the
		// settings tests' login does before talking to the server.
		SettingsManager.getSharedObject().load(context);
		ArticleManager m = ArticleManager.getSharedObject(context);
		// getPublishers is not awaited anywhere; it is empty now and must hold two entries once
		// the article requests below have come back.
		assertTrue(m.getPublishers().isEmpty());
		// article first: its answer serves getArticle but does not stand for the publisher's list
		assertNull(m.getArticle(231, 2));
		// A null answer means not known yet; the call itself must start the fetch, since waitFor
		// only polls the same call again.
		waitFor(() -> m.getArticle(231, 2) != null);
		assertEquals("New fuel pier", m.getArticle(231, 2).Title);
		assertNull(m.getArticles(231));
		assertNull(m.getArticle(232, 3));
		waitFor(() -> m.getArticle(232, 3) != null);
		assertEquals("Lock times change", m.getArticle(232, 3).Title);
		assertEquals(2, m.getPublishers().size());
		// getArticles(231) was never awaited, so the test relies on the requests started above
		// having filled in the full list by now.
		assertEquals(2, m.getArticles(231).size());

		// a new manager (as after a restart) reads the Articles table, the server gone
		stub.stop();
		// The field name must match ArticleManager's private static _instance; after a rename this
		// line throws NoSuchFieldException.
		Field f = ArticleManager.class.getDeclaredField("_instance");
		f.setAccessible(true);
		f.set(null, null);
		ArticleManager fresh = ArticleManager.getSharedObject(context);
		ArrayList<String> titles = new ArrayList<String>();
		for (Article art : fresh.getArticles(231))
			titles.add(art.Title);
		// Titles are collected first so the check does not depend on the order the table returns.
		assertTrue(titles.contains("Season opens at Sixhaven") && titles.contains("New fuel pier"));
		assertEquals("New fuel pier", fresh.getArticle(231, 2).Title);
	}

	@Test
	public void articleAlreadyStoredDoesNotStopStoringTheRest() {
		SettingsManager.getSharedObject().load(context);
		ArticleManager m = ArticleManager.getSharedObject(context);
		android.database.sqlite.SQLiteDatabase db = com.lannora.businesslogic.managers.DatabaseManager.getSharedObject(context).getWritableDatabase();
		// Id 1 is inserted under category 232 with the title of a 231 article, so storing the
		// fetched 231 list meets an Id that already exists.
		db.execSQL("INSERT INTO Articles (Id, Title, CreatedAt, POICategoryId) VALUES (1, 'Season opens at Sixhaven', 0, '232')");
		assertNull(m.getArticles(231));
		waitFor(() -> m.getArticles(231) != null);
		// Exactly one 231 row must follow: the pre-inserted row keeps its 232 category, and the
		// fetch's other article is still stored after the clash.
		assertEquals(1, android.database.DatabaseUtils.queryNumEntries(com.lannora.businesslogic.managers.DatabaseManager.getSharedObject(context)
				.getReadableDatabase(), "Articles", "POICategoryId = ?", new String[] { "231" }));
	}
}
