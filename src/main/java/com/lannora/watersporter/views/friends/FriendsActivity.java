/*
 * Shows the signed-in user's friends in a pull-to-refresh list, each row with a status icon, and
 * links to adding friends, social networks and message details. The list data is the shared
 * FriendsManager friends list. onResume takes that list and registers as a listener,
 * FriendReturned swaps in each newly delivered list, and onPause unregisters. The layout is chosen
 * in onResume, where a RoleId of 0 shows a login prompt instead of the list. Pulling the list
 * calls onRefresh, which either wakes the manager or ends the refresh at once.
 */
package com.lannora.watersporter.views.friends;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.baseobjects.User;
import com.lannora.businesslogic.base.Helper;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.FriendsManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.PullToRefreshListView;
import com.lannora.watersporter.R;
import com.lannora.watersporter.views.login.LoginActivity;
import com.lannora.watersporter.views.messages.MessageDetailActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FriendsActivity extends LannoraActivity implements FriendsManager.FriendListener,
		AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener {

	private static class FriendAdapter extends BaseAdapter {
		private FriendsActivity activity;

		public FriendAdapter(FriendsActivity c) {
			activity = c;
		}

		public int getCount() {
			return activity.friends.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			User currentFriend = activity.friends.get(position);
			View myView = null;
			if (convertView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				myView = inflater.inflate(R.layout.a_friends_item, null);
			} else {
				myView = convertView;
			}
			final ImageView friendImage = (ImageView) myView.findViewById(R.id.icon_image);
			final TextView friendName = (TextView) myView.findViewById(R.id.icon_text);
			friendName.setText(currentFriend.UserName);
			final ImageView statusImage = (ImageView) myView.findViewById(R.id.userstatus_image);
			// Status precedence: a user who is not the owner gets the tick whatever the other
			// flags say. An owned entry shows the clock while InvitationSent is set, otherwise the
			// stop sign if blocked, otherwise no icon. For example, IsOwner true, InvitationSent
			// false and IsBlocked true shows stop.
			if (!currentFriend.IsOwner) {
				statusImage.setImageResource(R.drawable.ic_menu_tick);
			} else if (currentFriend.InvitationSent) {
				statusImage.setImageResource(R.drawable.ic_menu_clock);
			} else if (currentFriend.IsBlocked) {
				statusImage.setImageResource(R.drawable.ic_menu_stop);
			} else {
				// Clearing matters because a recycled row may still carry the previous row's icon.
				statusImage.setImageDrawable(null);
			}
			Bitmap photoData = null;
			// An image id of 0 skips the lookup, so such users get the default picture.
			if (currentFriend.LannoraImageObjectId != 0) {
				photoData = LannoraImageManager.getSharedObject(activity).getImageById(currentFriend.LannoraImageObjectId);
			}
			if (photoData != null) {
				photoData = Helper.getRoundedCornerBitmap(photoData, 10);
				friendImage.setImageBitmap(photoData);
			} else {
				final Bitmap roundedPhoto = Helper.getRoundedCornerBitmap(
						BitmapFactory.decodeResource(activity.getResources(),
								R.drawable.default_user), 10);
				friendImage.setImageBitmap(roundedPhoto);
			}
			return myView;
		}
	}

	/**
	 * Menu ids added in onPrepareOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int ADD_FRIEND = Menu.FIRST;
	private static final int ADD_SOCIALNETWORK = Menu.FIRST + 1;
	private FriendAdapter friendAdapter;
	private PullToRefreshListView friendList;
	private ProgressDialog progressDialog;
	/**
	 * Reassigned, not copied into, by onResume and FriendReturned. The adapter reads this field on
	 * every call, so notifyDataSetChanged after a reassignment is enough.
	 */
	private ArrayList<User> friends = new ArrayList<User>();

	/**
	 * No layout is set here; onResume sets it, so friendList stays null until the friends layout
	 * has been shown.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedTab = 1;
		progressDialog = new ProgressDialog(this);
		friendAdapter = new FriendAdapter(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapView, View view, int position,
			long id) {
		// Row 0 is the pull-to-refresh header
		if (position != 0) {
			final User currentFriend = friends.get(position - 1);
			final Intent viewdetails = new Intent(this,
					MessageDetailActivity.class);
			// MessageDetailActivity receives the friend's Id under the ObjectId extra.
			viewdetails.putExtra("ObjectId", currentFriend.Id);
			startActivity(viewdetails);
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt each time the menu is prepared, so the two items appear or vanish as the
		// session's RoleId changes. With RoleId 0 none of them is added.
		menu.clear();
		if (SessionManager.getSharedObject().user.RoleId > 0) {
			menu.add(0, ADD_FRIEND, 0, getString(R.string.Add_friend))
			.setIcon(R.drawable.menuicon_addnew);
			menu.add(0, ADD_SOCIALNETWORK, 0,
					getString(R.string.Social_Networks)).setIcon(
					android.R.drawable.ic_menu_send);
		}
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
		case ADD_FRIEND:
			final Intent addprofileintent = new Intent(this, AddFriendActivity.class);
			startActivity(addprofileintent);
			break;
		case ADD_SOCIALNETWORK:
			final Intent viewintent = new Intent(this,
					SocialNetworkActivity.class);
			startActivity(viewintent);
			break;
		default:
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}

	@Override
	public void FriendReturned(ArrayList<User> aFriends) {
		// Takes the delivered list as the new backing list and stamps the header with the current
		// short time before ending the refresh animation.
		friends = aFriends;
		friendAdapter.notifyDataSetChanged();
		friendList.setLastUpdated(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
		friendList.onRefreshComplete();
	}

	public void onPause() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		FriendsManager.getSharedObject(this).listeners.remove(this);
		super.onPause();
	}

	public void onResume() {
		super.onResume();

		// RoleId 0 swaps the content for the login message layout, whose button opens
		// LoginActivity.
		if (SessionManager.getSharedObject().user.RoleId == 0) {
			setContentView(R.layout.loginmessage);
			Button btnLogin = (Button) findViewById(R.id.btnLogin);
			btnLogin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(FriendsActivity.this,
							LoginActivity.class));
				}
			});

		} else {
			// The friends layout is set only while no view with id msglist is found in the current
			// content.
			ListView msgList = (ListView) findViewById(R.id.msglist);
			if (msgList == null) {
				setContentView(R.layout.a_friends);
				friendList = (PullToRefreshListView) findViewById(R.id.myList);
				friendList.setOnItemClickListener(this);
				friendList.setAdapter(friendAdapter);
				friendList.setClickable(true);
				friendList.setOnRefreshListener(this);
				friendList.setLastUpdated(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(FriendsManager.getSharedObject(this).getLastUpdate())));
			}

		}
		// Keeps the current list if the manager has none yet.
		if (FriendsManager.getSharedObject(this).friends != null) {
			friends = FriendsManager.getSharedObject(this).friends;
		}
		FriendsManager.getSharedObject(this).listeners.add(this);
		friendAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// getTime is in milliseconds, so the manager is woken only when its last update is more
		// than 9 ms old; otherwise the refresh animation ends without a request.
		if (FriendsManager.getSharedObject(this).getLastUpdate() < new Date()
				.getTime() - 9) {
			FriendsManager.getSharedObject(this).wakeUp();
		} else {
			friendList.onRefreshComplete();
		}
	}

}
