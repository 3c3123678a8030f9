/*
 * Tests the friends and social-network screens against the stub backend, logged in as one of the
 * stub's users. login() runs the app's own login and starts FriendsManager polling inside
 * LannoraService. friendOnServer() wakes that polling and waits for a newer update to read the
 * server's view of a friend. The @After method stops polling before destroying the service. Small
 * helpers build list rows straight from adapters, read their texts and status icons, and press the
 * positive button of the latest dialog.
 */
package com.lannora.watersporter.views.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.baseobjects.User;
import com.lannora.businesslogic.LannoraService;
import com.lannora.businesslogic.managers.FriendsManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.businesslogic.managers.SocialNetworkManager;
import com.lannora.watersporter.PullToRefreshListView;
import com.lannora.watersporter.R;
import com.lannora.watersporter.StubTest;
import com.lannora.watersporter.views.login.LoginActivity;
import com.lannora.watersporter.views.messages.MessageDetailActivity;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

public class FriendsJobsTest extends StubTest {

	private ServiceController<LannoraService> service;

	/** Logs in as the app does and runs the friend polling in the background service. */
	private void login(String email, String password) {
		SettingsManager.getSharedObject().load(context);
		SessionManager.getSharedObject().doLogin(context, email, password);
		waitFor(() -> SessionManager.getSharedObject().user.RoleId > 0);
		FriendsManager.getSharedObject(context).startUpdating();
		service = Robolectric.buildService(LannoraService.class).create();
		// A last update above 0 shows that the first poll has finished.
		waitFor(() -> FriendsManager.getSharedObject(context).getLastUpdate() > 0);
	}

	/** The server's friend list, through the next poll. */
	private User friendOnServer(long id) {
		FriendsManager fm = FriendsManager.getSharedObject(context);
		long last = fm.getLastUpdate();
		fm.wakeUp();
		// One second of looper time lets the service's next check pick up the wake-up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Compared with the earlier time, so a poll that had already finished does not count.
		waitFor(() -> fm.getLastUpdate() > last);
		for (User u : fm.friends)
			if (u.Id == id)
				return u;
		return null;
	}

	@After
	public void stopService() {
		if (service != null) {
			// Stopped before the service goes, the reverse of the order in login().
			FriendsManager.getSharedObject(context).stopUpdating();
			service.destroy();
		}
	}

	private static View row(ListView list, int position) {
		// Builds a fresh view from the adapter with no view to recycle, so it reflects the data
		// even before any layout.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.userstatus_image)).getDrawable();
		// 0 when there is no drawable, otherwise the resource the drawable came from.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	private Intent started(Activity activity) {
		Intent[] next = new Intent[1];
		// Waits, because some screens start the next activity only after a reply arrives.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	private static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String latestDialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when there is no dialog or the latest one is already dismissed.
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void friendsListShowsStatesRefreshesAndOpensConversationAndOptions() {
		login("ann@example.com", "sail4ever");
		FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.myList);
		// header, Bob (accepted), Carl (pending), Eve (invited Ann), Finn (blocked)
		assertEquals(5, list.getAdapter().getCount());
		// Expected icons for rows 1 to 4: none for accepted, a clock for pending, a tick for
		// invited, a stop sign for blocked.
		int[] icons = { 0, R.drawable.ic_menu_clock, R.drawable.ic_menu_tick, R.drawable.ic_menu_stop };
		for (int i = 0; i < 4; i++)
			assertEquals(icons[i], icon(row(list, i + 1)));
		assertEquals("Finn", text(row(list, 4), R.id.icon_text));

		// Changes Finn's state (id 6) outside the list; the header tap below must refresh the list
		// to show it.
		new User().unblockFriend("6");
		// Tapping row 0 starts a refresh through PullToRefreshListView.performItemClick.
		list.performItemClick(row(list, 0), 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> icon(row(list, 4)) == 0);
		// The tap label is back, so onRefreshComplete ran after the reply.
		assertEquals(context.getString(R.string.pull_to_refresh_tap_label), text(row(list, 0), R.id.pull_to_refresh_text));

		// Row 2 is Carl; opening him starts a conversation with ObjectId 3.
		list.performItemClick(row(list, 2), 2, 2);
		Intent conversation = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageDetailActivity.class.getName(), className(conversation));
		assertEquals(3L, conversation.getLongExtra("ObjectId", 0));
		// Menu.FIRST adds a friend; the item after it opens the social networks.
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		assertEquals(AddFriendActivity.class.getName(), className(shadowOf(activity).getNextStartedActivity()));
		shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
		assertEquals(SocialNetworkActivity.class.getName(), className(shadowOf(activity).getNextStartedActivity()));
	}

	@Test
	public void anonymousUserGetsLoginPrompt() {
		FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		// StubTest resets firstTime, so a first-run login screen is started; it is read off here
		// before the button's one.
		shadowOf(activity).getNextStartedActivity(); // the first run's login screen
		assertNull(activity.findViewById(R.id.myList));
		activity.findViewById(R.id.btnLogin).performClick();
		assertEquals(LoginActivity.class.getName(), className(shadowOf(activity).getNextStartedActivity()));
	}

	@Test
	public void addFriendFindsNewUsersAndInvitesAfterConfirmation() {
		login("bob@example.com", "wind2wave"); // friends Ann, Carl
		AddFriendActivity activity = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
		activity.txtFriendName.setText("n"); // Ann and Finn match
		activity.searchButton.performClick();
		// Ann is already a friend, so only Finn is listed.
		waitFor(() -> activity.friendNameList.getAdapter().getCount() == 1);
		assertEquals("Finn", text(row(activity.friendNameList, 0), R.id.addfriendicon_text));

		activity.friendNameList.performItemClick(null, 0, 0);
		confirm();
		// Finn is added locally as the third friend, after Ann and Carl, marked as owned and
		// invited by this user.
		User finn = FriendsManager.getSharedObject(context).friends.get(2);
		assertTrue(finn.Id == 6 && finn.IsOwner && finn.InvitationSent);
		// The same flags must come back from the server on the next poll.
		finn = friendOnServer(6);
		assertTrue(finn.IsOwner && finn.InvitationSent);

		// the only match is a friend now: the no-result dialog
		activity.txtFriendName.setText("finn");
		activity.searchButton.performClick();
		waitFor(() -> context.getString(R.string.No_Result_Found).equals(latestDialogText()));
		assertEquals(0, activity.friendNameList.getAdapter().getCount());

		// Ann deleted, Finn invited: "n" finds Ann, then Finn left out; the list knows one row
		FriendsManager fm = FriendsManager.getSharedObject(context);
		fm.deleteFriend(fm.friends.get(0));
		activity.txtFriendName.setText("n");
		ShadowChoreographer.setPaused(true); // no frame re-measures the list before it is checked
		activity.searchButton.performClick();
		waitFor(() -> activity.friendNameList.getAdapter().getCount() == 1);
		// getCount must match the adapter at once, without waiting for a layout pass.
		assertEquals(1, activity.friendNameList.getCount());
		ShadowChoreographer.setPaused(false);
		assertEquals("Ann", text(row(activity.friendNameList, 0), R.id.addfriendicon_text));
	}

	@Test
	public void socialNetworksOpenFriendsOrSignInAndSaveTheToken() throws Exception {
		login("ann@example.com", "sail4ever");
		SocialNetworkActivity activity = Robolectric.buildActivity(SocialNetworkActivity.class).setup().get();
		ListView list = activity.socialFriends;
		// The list is filled only after the networks reply.
		waitFor(() -> list.getAdapter().getCount() == 3);
		String[] names = { "Sailbook", "Quaynet", context.getString(R.string.Email_Invitation) };
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], text(row(list, i), R.id.socialicon_text));
			// Only the first network, Sailbook, is active and shows a delete button.
			assertEquals(i == 0, row(list, i).findViewById(R.id.btnsocial_delete).getVisibility() == View.VISIBLE);
		}
		list.performItemClick(null, 0, 0);
		Intent friends = shadowOf(activity).getNextStartedActivity();
		assertEquals(SocialFriendsActivity.class.getName(), className(friends));
		assertEquals(1L, friends.getLongExtra("socialNetworkId", 0));
		list.performItemClick(null, 2, 2);
		assertEquals(EmailInvitationActivity.class.getName(), className(shadowOf(activity).getNextStartedActivity()));

		// An inactive network opens its sign-in page instead of the friend list.
		list.performItemClick(null, 1, 1);
		Intent signIn = started(activity);
		String url = stub.address() + "/signin?brand=2";
		assertEquals(url, signIn.getStringExtra("selectedSocial"));
		SocialWebViewActivity web = Robolectric.buildActivity(SocialWebViewActivity.class, signIn).setup().get();
		ShadowWebView page = shadowOf(web.mWebView);
		assertEquals(url, page.getLastLoadedUrl());
		// other sites stay out of the page HTMLOUT serves; Back goes back a page before it leaves
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web.mWebView, "http://example.org/"));
		assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web.mWebView, url + "&step=2"));
		// With history to go back to, Back (down then up) goes back once and keeps the activity.
		page.setCanGoBack(true);
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(web.isFinishing());
		page.setCanGoBack(false);
		// the page's script hands the page to HTMLOUT once it has loaded
		String html;
		try (InputStream in = new URL(url).openStream()) {
			// Strips the outer html tags; the content is then wrapped in head, the form showHTML
			// receives here.
			html = new String(in.readAllBytes(), "UTF-8").replaceAll("</?html>", "");
		}
		page.performSuccessfulPageLoadClientCallbacks();
		((SocialWebViewActivity.MyJavaScriptInterface) page.getJavascriptInterface("HTMLOUT")).showHTML("<head>" + html + "</head>");
		// Handing over the page ends sign-in by opening the friend list for network 2.
		friends = started(web);
		assertEquals(2L, friends.getLongExtra("socialNetworkId", 0));
		SocialFriendsActivity contacts = Robolectric.buildActivity(SocialFriendsActivity.class, friends).setup().get();
		ListView contactList = (ListView) contacts.findViewById(R.id.socialfriendList);
		waitFor(() -> contactList.getAdapter() != null);
		assertEquals(1, contactList.getAdapter().getCount()); // Eve W. is Ann's friend Eve
		assertEquals("Kees Boot", text(row(contactList, 0), R.id.socialfriendicon_text));

		// back on the networks screen both are active
		waitFor(() -> SocialNetworkManager.getSharedObject(context).activeNetworks.size() == 2);
		SocialNetworkActivity again = Robolectric.buildActivity(SocialNetworkActivity.class).setup().get();
		// Row 1, Quaynet, now shows its delete button too.
		assertEquals(View.VISIBLE, row(again.socialFriends, 1).findViewById(R.id.btnsocial_delete).getVisibility());
	}

	@Test
	public void activeSocialNetworkIsDeletedAfterConfirmation() {
		login("ann@example.com", "sail4ever");
		SocialNetworkActivity activity = Robolectric.buildActivity(SocialNetworkActivity.class).setup().get();
		ListView list = activity.socialFriends;
		waitFor(() -> list.getAdapter().getCount() == 3);
		// Deleting the active network asks first; after confirming, its delete button is gone.
		row(list, 0).findViewById(R.id.btnsocial_delete).performClick();
		confirm();
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.btnsocial_delete).getVisibility());

		SocialNetworkManager manager = SocialNetworkManager.getSharedObject(context);
		// A fresh load from the server confirms that no network is active anymore.
		manager.getSocialNetworks();
		waitFor(() -> !ServerManager.getSharedObject().listeners.contains(manager));
		assertTrue(manager.activeNetworks.isEmpty());

		// with no answer the screen still hears back and the manager stops listening
		int[] told = new int[1];
		manager.listeners.add((brands, networks) -> told[0]++);
		stub.stop();
		manager.getSocialNetworks();
		// Even when the request fails, listeners hear back once and the manager leaves
		// ServerManager's listeners.
		waitFor(() -> told[0] == 1 && !ServerManager.getSharedObject().listeners.contains(manager));
		stub = stubs.StubServer.start(0, "stubs/data.xml"); // for stopStub
	}

	@Test
	public void socialFriendsSortedWithoutAppFriendsAndInvited() {
		login("ann@example.com", "sail4ever");
		Intent intent = new Intent(context, SocialFriendsActivity.class).putExtra("socialNetworkId", 1L);
		SocialFriendsActivity activity = Robolectric.buildActivity(SocialFriendsActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.socialfriendList);
		waitFor(() -> list.getAdapter() != null);
		// Bob Sailor is Ann's friend Bob
		assertEquals(2, list.getAdapter().getCount());
		// The remaining contacts are sorted by name.
		assertEquals("Anna Zee", text(row(list, 0), R.id.socialfriendicon_text));
		assertEquals("Gus Harbour", text(row(list, 1), R.id.socialfriendicon_text));
		// Invites Gus, who then appears on the server as friend 7, owned by Ann and invited.
		list.performItemClick(null, 1, 1);
		confirm();
		User gus = friendOnServer(7);
		assertTrue(gus.IsOwner && gus.InvitationSent);
	}

	@Test
	public void socialFriendsListenAgainAfterLeaving() {
		login("ann@example.com", "sail4ever");
		Intent intent = new Intent(context, SocialFriendsActivity.class).putExtra("socialNetworkId", 1L);
		ActivityController<SocialFriendsActivity> c = Robolectric.buildActivity(SocialFriendsActivity.class, intent).setup();
		// After pause and resume the screen is back in ServerManager's listeners.
		assertTrue(ServerManager.getSharedObject().listeners.contains(c.pause().resume().get()));
	}

	@Test
	public void emailInvitationIsSentAndConfirmed() {
		login("bob@example.com", "wind2wave");
		EmailInvitationActivity activity = Robolectric.buildActivity(EmailInvitationActivity.class).setup().get();
		activity.txtemailinvitation.setText("finn"); // refused: no sent dialog
		activity.submitButton.performClick();
		waitFor(() -> latestDialogText() == null);
		// The last dialog is the progress dialog, already closed, with no sent message after it.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);

		activity.txtemailinvitation.setText("finn@example.com");
		activity.submitButton.performClick();
		waitFor(() -> context.getString(R.string.Invitation_Send).equals(latestDialogText()));
		assertTrue(friendOnServer(6).InvitationSent);
	}
}
