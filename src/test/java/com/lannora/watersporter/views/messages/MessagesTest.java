/*
 * Tests private messaging and tracking end to end. The background service's routines poll the
 * server for messages and friends, store them through MessageManager, FriendsManager and the
 * database, and raise notifications, while the list and conversation screens show and change that
 * data. Tests that need a session use a login helper that starts the service and waits for the
 * first polls. Later changes are made on the server through StubData, after which wakeUp and
 * repeated tick calls run the routines until the expected count appears. Server state is read back
 * through XMLRequest or StubData rather than through the app's caches.
 */
package com.lannora.watersporter.views.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.baseobjects.PrivateMessage;
import com.lannora.baseobjects.User;
import com.lannora.businesslogic.LannoraService;
import com.lannora.businesslogic.base.LannoraRoutine;
import com.lannora.businesslogic.base.XMLRequest;
import com.lannora.businesslogic.managers.DatabaseManager;
import com.lannora.businesslogic.managers.FriendsManager;
import com.lannora.businesslogic.managers.LocationManager;
import com.lannora.businesslogic.managers.MessageManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.watersporter.R;
import com.lannora.watersporter.StubTest;
import com.lannora.watersporter.views.login.LoginActivity;
import com.lannora.watersporter.views.map.MapActivity;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.StubData;

public class MessagesTest extends StubTest {

	/**
	 * Set only by tests that start the service; it stays null in the others, which the teardown
	 * allows for.
	 */
	private ServiceController<LannoraService> service;

	@After
	public void stopService() throws Exception {
		if (service != null)
			service.destroy();
		// routines is static, so without clearing it, a routine from this test would still be
		// registered when the next test's service starts.
		routines().clear();
	}

	@SuppressWarnings("unchecked")
	private static Set<LannoraRoutine> routines() throws Exception {
		// The field is private and static, hence setAccessible and get(null).
		Field field = LannoraService.class.getDeclaredField("routines");
		field.setAccessible(true);
		return (Set<LannoraRoutine>) field.get(null);
	}

	/** One service check on the looper's clock; the routines themselves are due by wall-clock time. */
	private void tick() {
		// Advancing the main looper by CHECK milliseconds lets one check run. A routine not yet
		// due by wall-clock time does nothing, which is why the waits call tick repeatedly.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LannoraService.CHECK));
	}

	private MessageManager messages() {
		return MessageManager.getSharedObject(context);
	}

	/** Ann logs in silently while the service runs; her first message and friend polls arrive. */
	private void loginAnn() {
		saveLogin("ann@example.com", "sail4ever");
		// create() runs only onCreate; the login screen built next logs in with the saved
		// credentials without any input.
		service = Robolectric.buildService(LannoraService.class).create();
		Robolectric.buildActivity(LoginActivity.class).setup();
		waitFor(() -> {
			tick();
			// The wait ends once the first polls have stored four messages and four friends, the
			// starting point that every later count builds on.
			return messages().messages.size() == 4 && FriendsManager.getSharedObject(context).friends.size() == 4;
		});
	}

	private MessageDetailActivity chat(long userId) {
		return Robolectric.buildActivity(MessageDetailActivity.class,
				new Intent(context, MessageDetailActivity.class).putExtra("ObjectId", userId)).setup().get();
	}

	private String text(ListAdapter adapter, int position, int id) {
		// Each row is rendered fresh into a new ListView parent, so the text comes from the
		// adapter's current data.
		return ((TextView) adapter.getView(position, null, new ListView(context)).findViewById(id)).getText().toString();
	}

	private int count(String sql) {
		// Counts the rows of any query; the cursor is closed before returning.
		Cursor cursor = DatabaseManager.getSharedObject(context).getReadableDatabase().rawQuery(sql, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Ann's friend as the server now sees him, through the app's own getFriends request. */
	@SuppressWarnings("unchecked")
	private User friend(long id) {
		// Returns null once the user is no longer among the friends, which is how deletion and
		// withdrawal are detected.
		for (User user : (ArrayList<User>) new XMLRequest(new User(), "User", "getFriends").SendSynchronized())
			if (user.Id == id)
				return user;
		return null;
	}

	private static String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the button's listener posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void messageListShowsNewestPerFriendRefreshesAndOpensConversation() {
		loginAnn();
		MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.msglist);
		ListAdapter rows = list.getAdapter();
		// refresh header, then per date the friends' newest messages, newest first
		assertEquals(5, rows.getCount());
		// Date(int, int, int) takes the year minus 1900 and a zero-based month; the header uses
		// the default locale's LONG date format.
		assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(114, 2, 8)), text(rows, 1, R.id.txt_header));
		assertEquals("Bob", text(rows, 2, R.id.message_item_name));
		assertEquals("Bring the spare jib.", text(rows, 2, R.id.message_item_content));
		assertEquals("Finn", text(rows, 4, R.id.message_item_name));

		StubData.message(stub, 2, 1, "Wind from the west.");
		// Position 0 is the refresh header, so clicking it asks for new messages.
		list.performItemClick(null, 0, 0); // pull to refresh
		waitFor(() -> {
			tick();
			return text(rows, 2, R.id.message_item_content).equals("Wind from the west.");
		});
		// The new message is dated today, so the top date header is now today's. The count stays 5
		// because the friend's newer message replaces his old row.
		assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new Date()), text(rows, 1, R.id.txt_header));
		assertEquals(5, rows.getCount());

		// The clicked row's friend id goes out as the ObjectId extra, here 2.
		list.performItemClick(null, 2, 2);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(2L, open.getLongExtra("ObjectId", 0));
	}

	@Test
	public void messageListKnowsRowsThatCameWhileItWasLeft() {
		loginAnn();
		// The list is paused before the message arrives, so it learns of the message only when
		// resumed.
		ActivityController<MessageListActivity> c = Robolectric.buildActivity(MessageListActivity.class).setup().pause();
		StubData.message(stub, 3, 1, "Kayak at noon?");
		messages().wakeUp();
		waitFor(() -> {
			tick();
			return messages().messages.size() == 5;
		});
		ListView list = c.resume().get().findViewById(R.id.msglist);
		// Five rows plus a header for today and the new sender's row give 7. Checking the ListView
		// count as well shows that the view, not only the adapter, was updated.
		assertEquals(7, list.getAdapter().getCount()); // today: Carl
		assertEquals(7, list.getCount());
	}

	@Test
	public void anonymousUserGetsLoginPromptInsteadOfMessages() {
		MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		shadowOf(activity).getNextStartedActivity(); // LannoraActivity's first-run login screen
		activity.findViewById(R.id.btnLogin).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void conversationShowsMessagesMarksThemReadAndSends() {
		loginAnn();
		MessageDetailActivity activity = chat(2);
		assertEquals("Bob", ((TextView) activity.findViewById(R.id.txtuserNameMessageDetail)).getText().toString());
		ListAdapter list = ((ListView) activity.findViewById(R.id.myList)).getAdapter();
		// Friend 2's conversation holds three of the four stored messages.
		assertEquals(3, list.getCount());
		assertEquals("Wind is picking up, sailing tonight?", text(list, 0, R.id.messageLabel));
		assertEquals("Bring the spare jib.", text(list, 2, R.id.messageLabel));
		// Opening the conversation marks its messages read both in memory and in the Messages
		// table.
		for (PrivateMessage message : messages().messages)
			assertTrue(message.IsRead);
		assertEquals(0, count("SELECT Id FROM Messages WHERE IsRead = 0"));

		activity.findViewById(R.id.sendButton).performClick(); // empty: nothing to send
		assertEquals(3, list.getCount());
		((EditText) activity.findViewById(R.id.newMessageEditText)).setText("See you there.");
		activity.findViewById(R.id.sendButton).performClick();
		// The sent message is shown at once, before the server has it.
		assertEquals(4, list.getCount());
		assertEquals(4, ((ListView) activity.findViewById(R.id.myList)).getCount());
		// saved, then fetched back by the polling its reply wakes
		waitFor(() -> {
			tick();
			return messages().messages.size() == 5;
		});
		assertEquals("See you there.", text(list, 3, R.id.messageLabel));
		// Index 5 of the server's PrivateMessage records is the one just sent. Sender 1 is the
		// logged-in user, the recipient of the messages that StubData.message creates.
		Map<String, Object> saved = StubData.all(stub, "PrivateMessage").get(5);
		assertEquals("See you there.", saved.get("Message"));
		assertEquals("1", saved.get("SenderUserId"));
		// Ann's own unread message is no news from a friend
		assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void conversationDialogsAcceptWithdrawAndUnblock() {
		loginAnn();
		// Each conversation opens with the dialog that its friend's state calls for, matching the
		// stored flags the polling test checks: 5 is not owned, 3 has an invitation sent, and 6 is
		// blocked.
		MessageDetailActivity eve = chat(5);
		View compose = eve.findViewById(R.id.newMessageLayout);
		assertEquals(View.GONE, compose.getVisibility());
		assertEquals(eve.getString(R.string.Accept_Invitation), dialogText());
		// Accepting shows the compose area at once; the server's flag follows later.
		confirm();
		assertEquals(View.VISIBLE, compose.getVisibility());
		waitFor(() -> friend(5).IsAccepted);

		MessageDetailActivity carl = chat(3);
		assertEquals(carl.getString(R.string.Withdraw_Invitation), dialogText());
		confirm();
		// Withdrawing the invitation closes the conversation and removes the friend on the server.
		assertTrue(carl.isFinishing());
		waitFor(() -> friend(3) == null);

		MessageDetailActivity finn = chat(6);
		assertEquals(finn.getString(R.string.Unblock_Friend), dialogText());
		confirm();
		assertEquals(View.VISIBLE, finn.findViewById(R.id.newMessageLayout).getVisibility());
		waitFor(() -> !friend(6).IsBlocked);
	}

	@Test
	public void conversationOptionsBlockUnblockMapClearAndDelete() {
		loginAnn();
		MessageDetailActivity bob = chat(2);
		View compose = bob.findViewById(R.id.newMessageLayout);
		shadowOf(bob).clickMenuItem(0); // Block
		assertEquals(View.GONE, compose.getVisibility());
		waitFor(() -> friend(2).IsBlocked);
		// Blocking hid the compose area at once; unblocking through item 4 shows it again.
		shadowOf(bob).clickMenuItem(4); // UnBlock
		assertEquals(View.VISIBLE, compose.getVisibility());
		waitFor(() -> !friend(2).IsBlocked);

		shadowOf(bob).clickMenuItem(1); // Show on map
		Intent map = shadowOf(bob).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The map intent carries the friend's position as latitude and longitude extras.
		assertEquals(52.372, map.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(4.889, map.getDoubleExtra("longitude", 0), 1e-9);

		shadowOf(bob).clickMenuItem(3); // Clear messages
		confirm();
		assertEquals(0, ((ListView) bob.findViewById(R.id.myList)).getAdapter().getCount());
		// Clearing removes this conversation's three messages, leaving 4 - 3 = 1 row in the table.
		assertEquals(1, count("SELECT Id FROM Messages"));
		waitFor(() -> {
			XMLRequest request = new XMLRequest(new PrivateMessage(), "PrivateMessage", "getChangedMessages");
			request.params.put("LastMessageId", "0");
			// The server's changed messages since Id 0 shrink to one as well, so the clear reaches
			// the server.
			return ((List<?>) request.SendSynchronized()).size() == 1;
		});

		shadowOf(bob).clickMenuItem(2); // Delete friend
		confirm();
		assertTrue(bob.isFinishing());
		waitFor(() -> friend(2) == null);
	}

	@Test
	public void pollingStoresMessagesAndFriendsAndNotifiesOnceForAFriend() {
		// With audio off, the notification below uses vibration alone, which is why defaults
		// equals DEFAULT_VIBRATE.
		context.getSharedPreferences(SettingsManager.PREFS_NAME, 0).edit().putBoolean("audioOn", false).commit();
		loginAnn();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		// Bob's unread message came before the friends did: no known sender, no notification
		assertEquals(0, notifications.size());

		StubData.message(stub, 2, 1, "Wind from the west.");
		StubData.message(stub, 2, 1, "Are you coming?");
		messages().wakeUp();
		waitFor(() -> {
			tick();
			return messages().messages.size() == 6;
		});
		// The two messages give a single notification tagged "New Message" with id 0; its ticker
		// shows the newest message and its title counts both.
		assertEquals(1, notifications.size());
		Notification notification = notifications.getNotification("New Message", 0);
		assertEquals("Bob: Are you coming?", notification.tickerText.toString());
		assertEquals("2 new messages", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults);

		// what the app reads back from its tables on its next start
		MessageManager stored = new MessageManager(context);
		// A new MessageManager reads only the tables, so these values show what was stored, not
		// what the shared instance holds in memory.
		assertEquals(7, stored.lastMessageId);
		assertEquals(6, stored.messages.size());
		List<User> friends = new FriendsManager(context).friends;
		assertEquals(4, friends.size());
		for (User friend : friends) {
			// Friend 6 is the only blocked one, 5 the only one not owned, and 3 the only one with
			// an invitation sent.
			assertEquals(friend.Id == 6, friend.IsBlocked);
			assertEquals(friend.Id != 5, friend.IsOwner);
			assertEquals(friend.Id == 3, friend.InvitationSent);
		}

		// a later message from another friend: the notification opens her conversation
		StubData.message(stub, 5, 1, "Fair winds.");
		messages().wakeUp();
		waitFor(() -> {
			tick();
			return messages().messages.size() == 7;
		});
		// The same tag and id are reused, so the notification is replaced rather than added, and
		// its intent now opens conversation 5.
		notification = notifications.getNotification("New Message", 0);
		assertEquals("Eve: Fair winds.", notification.tickerText.toString());
		assertEquals(5, shadowOf(notification.contentIntent).getSavedIntent().getLongExtra("ObjectId", 0));
	}

	@Test
	public void trackingTurnsFarEnoughFixesIntoOneLogBundle() throws Exception {
		service = Robolectric.buildService(LannoraService.class).create();
		Robolectric.buildActivity(MessageListActivity.class).setup(); // LannoraActivity starts tracking and sending
		LocationManager locations = LocationManager.getSharedObject(context);
		// Long.MIN_VALUE means no track log exists yet; the wait also needs the 25 m minimum
		// sending distance from settings.
		waitFor(() -> locations.getTrackLogId() != Long.MIN_VALUE
				&& SettingsManager.getSharedObject().MinimumDistanceBeforeSendingLog == 25);
		tick(); // the sending routine's first, empty turn
		org.robolectric.shadows.ShadowLocationManager gps = shadowOf(
				(android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		gps.simulateLocation(fix(52.3700));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		Thread.sleep(1100); // fixes count once a second at most
		gps.simulateLocation(fix(52.3702)); // 22 m on: under the minimum distance
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		gps.simulateLocation(fix(52.3704)); // 44 m from the last fix sent
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals(0, StubData.all(stub, "Log").size()); // kept until the sending routine's next turn
		// Waking every registered routine makes the sending routine due now instead of at its next
		// interval.
		for (LannoraRoutine routine : routines())
			routine.wakeUp();
		waitFor(() -> {
			tick();
			return StubData.all(stub, "Log").size() == 2;
		});
		List<Map<String, Object>> logs = StubData.all(stub, "Log");
		// The first fix is logged as the starting point. The double 52.3700 turns into the string
		// "52.37" because Java's double-to-string form drops trailing zeros.
		assertEquals("52.37", logs.get(0).get("Lat"));
		assertEquals("52.3704", logs.get(1).get("Lat"));
		// 0.0004 degrees of latitude at about 111.2 km per degree is about 44.5 m. The distance is
		// measured from the first fix because the 22 m one was never sent.
		assertEquals(44.5, Double.parseDouble((String) logs.get(1).get("DistancePreviousLog")), 0.5);
		assertEquals("" + locations.getTrackLogId(), logs.get(1).get("TrackLogId"));
	}

	private static Location fix(double lat) {
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(4.89);
		// For 52.3700 this gives 523700 minutes, and each 0.0002-degree step adds 2 minutes,
		// matching the two-minute idles between the fixes.
		location.setElapsedRealtimeNanos(Math.round(lat * 1e4) * 60000000000L); // minutes apart: the platform's own interval
		return location;
	}
}
