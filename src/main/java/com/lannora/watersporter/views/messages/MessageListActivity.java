/*
 * Shows the signed-in user's private messages in a pull-to-refresh list, with one row per
 * conversation partner grouped under date headers. On each resume, and on each MessageReturned
 * callback, FilterMessages rebuilds the shared rows list from the message manager's messages and
 * the friends manager's friends. MessageAdapter is then told to redraw from that same list. The
 * activity listens for messages only between onResume and onPause. Tapping a message row opens
 * MessageDetailActivity for the other user, and pulling the list may wake the message manager for
 * fresh data.
 */
package com.lannora.watersporter.views.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.baseobjects.PrivateMessage;
import com.lannora.baseobjects.User;
import com.lannora.businesslogic.managers.FriendsManager;
import com.lannora.businesslogic.managers.MessageManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.PullToRefreshListView;
import com.lannora.watersporter.R;
import com.lannora.watersporter.views.login.LoginActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class MessageListActivity extends LannoraActivity implements MessageManager.MessageListener, AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener {
	/**
	 * Rows in display order, read directly by MessageAdapter; each row is either a date header or
	 * one message, and FilterMessages clears and refills this same list so the adapter never needs
	 * a new reference.
	 */
	private final ArrayList<MessageRow> rows = new ArrayList<MessageRow>();
	private MessageAdapter adapter;
	private PullToRefreshListView messageList;
	/**
	 * Decides which conversations are listed and supplies the partner's user name; replaced by the
	 * friends manager's list on every resume.
	 */
	private ArrayList<User> friends = new ArrayList<User>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.selectedTab = 2;
		// Created here but attached to the list only in onResume, once the list layout has been
		// set.
		adapter = new MessageAdapter(this);
	}

	/**
	 * Open het gesprek met de andere gebruiker van de gekozen rij
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Position 0 is not one of the rows, so list position p maps to rows[p - 1]; tapping
		// position 3 opens rows[2].
		if (position != 0) {
			MessageRow currentRow = rows.get(position - 1);

			// Only message rows react; date header rows have a non-null date and open nothing.
			if (currentRow.date == null) {
				// The partner is the receiver when the signed-in user sent the message, otherwise
				// the sender.
				long otherUserId = currentRow.message.SenderUserId == SessionManager
						.getSharedObject().user.Id ? currentRow.message.ReceipentUserId
						: currentRow.message.SenderUserId;

				Intent viewdetails = new Intent(this,
						MessageDetailActivity.class);
				viewdetails.putExtra("ObjectId", otherUserId);

				this.startActivity(viewdetails);
			}
		}
	}

	/**
	 * Filter de berichten op 'conversaties', veeg de lijst schoon om te
	 * presenteren aan de gebruiker
	 * 
	 * @param messages
	 *            diverse berichten
	 */
	private void FilterMessages(ArrayList<PrivateMessage> messages) {
		rows.clear();

		// Sorts the given list in place, newest first, so the first message met for each partner
		// is that conversation's latest one; from onResume this is the manager's own list.
		Collections.sort(messages, new sortMessages());

		// Only used to know whether a header for a date already exists.
		HashMap<String, ArrayList<PrivateMessage>> dates = new HashMap<String, ArrayList<PrivateMessage>>();
		// Partners that already have a row; their later, older messages are skipped.
		ArrayList<Long> displayedUsers = new ArrayList<Long>();

		for (PrivateMessage pm : messages) {
			long currentUserId = pm.SenderUserId == SessionManager
					.getSharedObject().user.Id ? pm.ReceipentUserId
					: pm.SenderUserId;
			boolean isDisplayed = false;

			for (Long displayedUserId : displayedUsers) {
				if (displayedUserId == currentUserId) {
					isDisplayed = true;
					break;
				}
			}

			if (!isDisplayed) {
				boolean foundUser = false;
				for (User user : friends) {
					if (user.Id == currentUserId) {
						foundUser = true;
						break;
					}
				}

				// Conversations with users outside the friends list get no row.
				if (foundUser) {
					displayedUsers.add(new Long(
							pm.ReceipentUserId == SessionManager
									.getSharedObject().user.Id ? pm.SenderUserId
									: pm.ReceipentUserId));

					// Keys use the default locale's long date, so messages from one calendar day
					// share one header; with newest-first order, friend A on the 5th and 4th plus
					// friend B on the 4th gives: header 5th, A, header 4th, B.
					String datekey = DateFormat.getDateInstance(
							DateFormat.LONG).format(pm.CreatedAt);
					ArrayList<PrivateMessage> messagesForDate = dates
							.get(datekey);

					if (messagesForDate == null) {
						messagesForDate = new ArrayList<PrivateMessage>();
						dates.put(datekey, messagesForDate);

						MessageRow dateRow = new MessageRow();
						dateRow.date = datekey;
						rows.add(dateRow);
					}

					messagesForDate.add(pm);

					MessageRow messageRow = new MessageRow();
					messageRow.message = pm;
					rows.add(messageRow);
				}
			}
		}

		// Remove all the empty messages from the messages list
		Iterator<MessageRow> iterator = rows.iterator();
		while (iterator.hasNext()) {
			MessageRow messageRow = iterator.next();
			try {
				// Only message rows with null text are removed; header rows have a null message
				// and stay, and a row whose check throws is removed too.
				if (messageRow.message != null && messageRow.message.Message == null)
					iterator.remove();
			} catch (NullPointerException e) {
				iterator.remove();
			}
		}
	}

	/**
	 * Verwijder de luisteraar van het scherm
	 */
	@Override
	public void onPause() {
		// Stops MessageReturned callbacks while the screen is hidden; onResume adds the listener
		// back.
		MessageManager.getSharedObject(this).listeners.remove(this);

		super.onPause();
	}

	/**
	 * Verzorg de weergave van dit scherm indien het wordt weergegeven
	 */
	@Override
	public void onResume() {

		// A RoleId of 0 shows the login prompt instead of the list.
		if (SessionManager.getSharedObject().user.RoleId == 0) {
			setContentView(R.layout.loginmessage);

			final Button btnLogin = (Button) findViewById(R.id.btnLogin);
			btnLogin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(MessageListActivity.this,
							LoginActivity.class));
				}
			});
		} else {
			// The list layout is set up only while the msglist view is not found, so later resumes
			// reuse the existing list, adapter and listeners.
			ListView mainListView = (ListView) findViewById(R.id.msglist);

			if (mainListView == null) {
				setContentView(R.layout.a_messagelist);

				messageList = (PullToRefreshListView) findViewById(R.id.msglist);

				messageList.setAdapter(adapter);
				messageList.setOnItemClickListener(this);
				messageList.setOnRefreshListener(this);

				// The refresh header starts with the manager's last update, shown as a short time.
				messageList
						.setLastUpdated(DateFormat.getTimeInstance(
								DateFormat.SHORT)
								.format(MessageManager
										.getSharedObject(this)
										.getLastUpdate()));
			}
		}

		// initialize list of messages to display 

		ArrayList<PrivateMessage> messages = MessageManager.getSharedObject(this).messages;

		// initialize list of friends

		friends = FriendsManager.getSharedObject(this).friends;

		// Rows are rebuilt before the listener is added, so the list matches the manager's
		// messages when updates begin.
		FilterMessages(messages);
		adapter.notifyDataSetChanged();

		MessageManager.getSharedObject(this).listeners.add(this);

		super.onResume();
	}

	/**
	 * Communiceer verse gegevens met de verantwoordelijke adapter
	 */
	public void MessageReturned(ArrayList<PrivateMessage> messages) {
		// Same rebuild as onResume, then the refresh header gets the current time and the pull is
		// marked complete.
		FilterMessages(messages);
		adapter.notifyDataSetChanged();

		messageList.setLastUpdated(DateFormat.getTimeInstance(DateFormat.SHORT)
				.format(new Date()));
		messageList.onRefreshComplete();
	}

	/**
	 * Update de lijst met berichten op verzoek van de gebruiker, mits de
	 * laatste update niet net heeft plaatsgevonden.
	 */
	public void onRefresh() {
		// Wakes the manager only when its last update is older than the current epoch milliseconds
		// minus 19; otherwise the pull ends at once without a request, and a reply arrives through
		// MessageReturned.
		if (MessageManager.getSharedObject(this).getLastUpdate() < (new Date()
				.getTime() - 19))
			MessageManager.getSharedObject(this).wakeUp();
		else
			messageList.onRefreshComplete();
	}

	/**
	 * Geef de gebruiker een grafische representatie van de berichtenlijst
	 */
	private static class MessageAdapter extends BaseAdapter implements Filterable {
		/**
		 * Every count, item and view is read straight from the activity's rows and friends, so the
		 * adapter shows whatever FilterMessages last built.
		 */
		MessageListActivity activity;

		public MessageAdapter(MessageListActivity context) {
			activity = context;
		}

		public Object getItem(int position) {
			return activity.rows.get(position);
		}

		/**
		 * Ids are positions, so they change whenever rows are rebuilt.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored; each row inflates its own layout once and keeps it with its
			// TextViews until the rows are rebuilt.
			MessageRow row = activity.rows.get(position);

			if (row.date != null) {
				if (row.view == null) {
					row.view = LayoutInflater.from(activity).inflate(
							R.layout.a_messagelist_header, null);

					row.header_view = (TextView) row.view.findViewById(R.id.txt_header);
				}

				row.header_view.setText(row.date.toString());
			} else if (row.message != null) {
				if (row.view == null) {
					row.view = LayoutInflater.from(activity).inflate(
							R.layout.a_messagelist_item, null);

					row.message_item_name = (TextView) row.view
							.findViewById(R.id.message_item_name);
					row.message_item_time = (TextView) row.view
							.findViewById(R.id.message_item_time);
					row.message_item_content = (TextView) row.view
							.findViewById(R.id.message_item_content);
				}

				// Stays empty when the partner is not a friend; if several friends match, the last
				// one wins.
				String userName = "";

				long currentUserId = row.message.SenderUserId == SessionManager
						.getSharedObject().user.Id ? row.message.ReceipentUserId
						: row.message.SenderUserId;

				for (User friend : activity.friends) {
					if (friend.Id == currentUserId)
						userName = friend.UserName;
				}

				try {
					row.message_item_name.setText(userName);
				} catch (NullPointerException e) {
					row.message_item_name.setText("");
				}
				// Message rows show only the time; the day comes from the header above.
				row.message_item_time
						.setText(DateFormat.getTimeInstance(
								DateFormat.SHORT)
								.format(row.message.CreatedAt));
				row.message_item_content.setText(row.message.Message);
			}

			return row.view;
		}

		public int getCount() {
			return activity.rows.size();
		}

		public Filter getFilter() {
			return null;
		}
	}

	/**
	 * One list entry: a date header when date is set, otherwise a message row; the TextView fields
	 * cache views found in the row's inflated layout.
	 */
	private static class MessageRow {
		TextView header_view;
		TextView message_item_name;
		TextView message_item_time;
		TextView message_item_content;
		public View view;
		public PrivateMessage message;
		public String date;
	}

	/**
	 * Sorteer de berichten op aanmaakdatum, nieuwste eerst
	 */
	private static class sortMessages implements Comparator {

		/**
		 * Orders by CreatedAt descending by negating compareTo; a pair where either date is null
		 * compares as equal.
		 */
		public int compare(Object objectA, Object objectB) {
			if (((PrivateMessage) objectA).CreatedAt != null
					&& ((PrivateMessage) objectB).CreatedAt != null)
				return ((PrivateMessage) objectA).CreatedAt
						.compareTo(((PrivateMessage) objectB).CreatedAt) * -1;
			else
				return 0;
		}
	}
}
