/*
 * Lists the people a user knows on one social network who are not yet friends in the app, sorted
 * by network user name, and invites the one tapped after confirmation. The network id comes from
 * the socialNetworkId intent extra. onCreate shows a progress dialog, registers with ServerManager
 * and requests that network's friends. RequestReturned sorts the reply, drops anyone whose UserId
 * matches a FriendsManager friend Id, and installs a new adapter over socialFriends. Tapping a row
 * opens a Yes/No dialog whose Yes sends inviteSocialNetworkUser.
 */
package com.lannora.watersporter.views.friends;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.baseobjects.SocialNetwork;
import com.lannora.baseobjects.User;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.FriendsManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SocialFriendsActivity extends LannoraActivity implements
		ServerListener, AdapterView.OnItemClickListener {

	/**
	 * Backing list for the adapter; its positions match the list rows, which onItemClick relies
	 * on.
	 */
	private ArrayList<SocialNetwork> socialFriends = new ArrayList<SocialNetwork>();
	private ListView socialFriendsList;
	private SocialFriendAdapter socialfriendAdapter;
	private long socialNetworkId;
	private ProgressDialog progressDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedTab = 1;
		setContentView(R.layout.a_socialfriend);
		progressDialog = new ProgressDialog(this);
		socialFriendsList = (ListView) findViewById(R.id.socialfriendList);
		// getExtras is used without a check, so the starting intent must carry extras holding this
		// key.
		socialNetworkId = getIntent().getExtras().getLong("socialNetworkId");
		progressDialog.show(1,
				getResources().getString(R.string.Listing_Friends));
		// Registered before the request is made, so the reply reaches RequestReturned.
		ServerManager.getSharedObject().listeners.add(this);
		final SocialNetwork allFriends = new SocialNetwork();
		allFriends.getSocialNetworkFriends(String.valueOf(socialNetworkId));
		socialFriendsList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapView, View view, int position,
			long rowId) {
		final SocialNetwork networkFriend = socialFriends.get(position);
		// Passes the network user id and the network id on; the Yes handler sends both as strings.
		showDialogs(networkFriend.UserId, socialNetworkId);
	}

	protected void showDialogs(final long userId, final long socialNetworkId) {
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(R.string.Send_Invitation);
		alertbox.setPositiveButton(R.string.Yes,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						final SocialNetwork socialNetwork = new SocialNetwork();
						socialNetwork.inviteSocialNetworkUser(
								String.valueOf(userId),
								String.valueOf(socialNetworkId));
					}
				});

		alertbox.setNegativeButton(R.string.No,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {

					}

				});
		alertbox.show();

	}

	@Override
	public void RequestReturned(final ServerRequest r) {
		// Sorting happens before the copy, so socialFriends stays in alphabetical order after
		// existing friends are removed. Example: Cara, anna and Bob, with Bob already a friend,
		// shows anna then Cara.
		if (r.objectName == "SocialNetwork"
				&& r.methodName == "getSocialNetworkFriends") {
			progressDialog.dismiss();
			@SuppressWarnings("unchecked")
			final ArrayList<SocialNetwork> socialFriend = (ArrayList<SocialNetwork>) r.result;
			socialFriends.clear();
			Collections.sort(socialFriend, new sortFriends());
			socialFriends.addAll(socialFriend);
			for (final SocialNetwork networkFriend : socialFriend) {
				boolean isFriend = false;
				for (final User appFriend : FriendsManager
						.getSharedObject(this).friends) {
					if (networkFriend.UserId == appFriend.Id) {
						isFriend = true;
						break;
					}
				}
				if (isFriend) {
					socialFriends.remove(networkFriend);
				}
			}
			// A fresh adapter is set on each reply instead of notifying an existing one, and
			// before the first reply the list has no adapter.
			socialfriendAdapter = new SocialFriendAdapter(this);
			socialFriendsList.setAdapter(socialfriendAdapter);
			socialFriendsList.setClickable(true);
		}
	}

	@Override
	public void RequestFailed(final ServerRequest r) {
		if (r.objectName == "SocialNetwork"
				&& r.methodName == "getSocialNetworkFriends") {
			// On failure only the dialog closes; the list stays as it was.
			progressDialog.dismiss();
		}
	}

	@Override
	public void RequestLoading() {
	}

	@Override
	public void onPause() {
		ServerManager.getSharedObject().listeners.remove(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		ServerManager.getSharedObject().listeners.add(this);
		super.onResume();
	}

	private static class SocialFriendAdapter extends BaseAdapter {
		private SocialFriendsActivity activity;

		public SocialFriendAdapter(final SocialFriendsActivity c) {
			activity = c;
		}

		@Override
		public int getCount() {
			return activity.socialFriends.size();
		}

		@Override
		public Object getItem(final int position) {
			// Returns the position, not the entry; onItemClick indexes socialFriends itself.
			return position;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			final SocialNetwork networkFriend = activity.socialFriends
					.get(position);
			View myView = null;
			if (convertView == null) {
				final LayoutInflater inflater = activity.getLayoutInflater();
				myView = inflater.inflate(R.layout.a_socialfriend_item, null);
			} else {
				myView = convertView;
			}

			final TextView socialFriendName = (TextView) myView
					.findViewById(R.id.socialfriendicon_text);
			socialFriendName.setText(networkFriend.SocialNetworkUsername);

			return myView;
		}
	}

	/**
	 * Orders by SocialNetworkUsername ignoring case, e.g. "anna" before "Bob". Null names come
	 * last.
	 */
	public static class sortFriends implements Comparator<Object> {
		public int compare(final Object objectA, final Object objectB) {

			String firstItem = null;
			String secondItem = null;
			int returnValue = 0;
			firstItem = ((SocialNetwork) objectA).SocialNetworkUsername;
			secondItem = ((SocialNetwork) objectB).SocialNetworkUsername;
			if (firstItem != null && secondItem != null) {
				returnValue = firstItem.compareToIgnoreCase(secondItem);
			} else {
				// Each null counts as 1. A null first name against a set second name gives 1 - 0 =
				// 1, so the null sorts after; two nulls give 0.
				returnValue = (firstItem == null ? 1 : 0) - (secondItem == null ? 1 : 0);
			}

			return returnValue;
		}
	}
}
