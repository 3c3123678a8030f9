/*
 * Lets a user search other users by name, list the matches who are not yet friends, and send a
 * friend invitation to a chosen one. A search starts from the button or from Enter in the name
 * field. It shows a progress dialog and fires User.getUsersByName, and the reply arrives later
 * through RequestReturned. The activity receives server callbacks only while resumed, because
 * onResume and onPause add it to and remove it from the ServerManager listeners. The filtered
 * results live in userNameList, which the nested adapter reads directly, so each change there is
 * followed by notifyDataSetChanged. Confirming an invitation also adds the user at once to the
 * shared FriendsManager list, marked as an invitation sent.
 */
package com.lannora.watersporter.views.friends;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.baseobjects.LannoraImageObject;
import com.lannora.baseobjects.User;
import com.lannora.businesslogic.base.Helper;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.FriendsManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;

import java.util.ArrayList;

public class AddFriendActivity extends LannoraActivity implements View.OnKeyListener, ServerListener,
		AdapterView.OnItemClickListener {
	EditText txtFriendName;
	Button searchButton;
	ListView friendNameList;
	/**
	 * Rows shown by FriendAdapter, in list-position order, so onItemClick maps a tapped position
	 * straight to a User here.
	 */
	public final ArrayList<User> userNameList = new ArrayList<User>();
	ProgressDialog progressDialog;
	FriendAdapter addfriendAdapter;
	public ArrayList<LannoraImageObject> userPhotoList = new ArrayList<LannoraImageObject>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedTab = 1;
		setContentView(R.layout.a_addfriend);
		progressDialog = new ProgressDialog(this);
		txtFriendName = (EditText) findViewById(R.id.txtfriendnameaddfriend);
		txtFriendName.setOnKeyListener(this);

		searchButton = (Button) findViewById(R.id.btnaddfriend);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtFriendName.getWindowToken(), 0);
				progressDialog.show(0,
						getResources().getString(R.string.Loading_data));
				User userFriend = new User();
				// No result comes back from this call; it arrives later in RequestReturned as the
				// request named User/getUsersByName.
				userFriend.getUsersByName(txtFriendName.getText().toString());
			}
		});

		friendNameList = (ListView) findViewById(R.id.addFriendList);
		friendNameList.setOnItemClickListener(this);

		addfriendAdapter = new FriendAdapter(this);
		friendNameList.setAdapter(addfriendAdapter);
		friendNameList.setClickable(true);
	}

	public void onItemClick(AdapterView<?> adapView, View view, int position,
			long rowId) {

		// Read before the dialog is built, so the confirm handler acts on the user tapped now even
		// if a new search refills userNameList in the meantime.
		final User currentFriend = userNameList.get(position);

		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(R.string.Are_You_Sure);
		alertbox.setTitle(R.string.Send_Request);
		alertbox.setCancelable(true);
		alertbox.setPositiveButton(R.string.Send,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final FriendsManager fmm = FriendsManager
								.getSharedObject(AddFriendActivity.this);
						// contains uses User's equals; when it matches, nothing is sent and the
						// dialog simply closes.
						if (!fmm.friends.contains(currentFriend)) {
							progressDialog
									.show(1,
											getResources()
													.getString(
															R.string.Saving_Friends));
							User saveFriends = new User();
							saveFriends.inviteFriend(currentFriend.Id + "");
							// With IsOwner and InvitationSent both true, FriendsActivity shows
							// this entry with the clock status icon before the server has
							// answered.
							currentFriend.InvitationSent = true;
							currentFriend.IsOwner = true;
							fmm.friends.add(currentFriend);
							// Registered friend listeners hear about the local addition first,
							// then the manager is woken.
							fmm.notifyListeners();
							fmm.wakeUp();
						}
					}
				});
		alertbox.setNegativeButton(R.string.Cancel, null);
		alertbox.show();

	}

	/**
	 * Enter starts the same search as the button but leaves the keyboard open. Only ACTION_DOWN is
	 * handled, so one press fires one search. Returning false lets the EditText still process the
	 * key.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				progressDialog.show(0,
						getResources().getString(R.string.Loading_data));
				final User userFriend = new User();
				userFriend.getUsersByName(txtFriendName.getText().toString());
				break;
			}
		}
		return false;
	}

	public void onPause() {
		ServerManager.getSharedObject().listeners.remove(this);
		super.onPause();
	}

	public void onResume() {
		ServerManager.getSharedObject().listeners.add(this);
		super.onResume();
	}

	public void RequestFailed(ServerRequest r) {

		// A failure of any of the four listed request kinds closes the progress dialog; failures
		// of other requests leave it showing.
		if (r.objectName == "User" && r.methodName == "getUsersByName"
				|| r.objectName == "UserPhoto"
				&& r.methodName == "getPhotoByUserId"
				|| r.objectName == "User" && r.methodName == "saveFriend"
				|| r.objectName == "User" && r.methodName == "inviteFriend") {
			progressDialog.dismiss();
		}

	}

	public void RequestLoading() {

	}

	/**
	 * Fills userNameList with the search result minus anyone whose Id matches an entry of the
	 * shared friends list. Example: results with Ids 3, 5 and 8 while a friend has Id 5 leave rows
	 * 3 and 8. The loop walks searchResult, not userNameList, so removing from userNameList inside
	 * it does not disturb the iteration.
	 */
	public void RequestReturned(ServerRequest r) {
		if (r.objectName == "User" && r.methodName == "getUsersByName") {
			ArrayList<User> searchResult = (ArrayList<User>) r.result;
			userNameList.clear();
			userNameList.addAll(searchResult);
			for (final User user : searchResult) {
				boolean isFriend = false;
				for (final User friend : FriendsManager
						.getSharedObject(this).friends) {
					if (friend.Id == user.Id) {
						isFriend = true;
						break;
					}
				}
				if (isFriend) {
					userNameList.remove(user);
				}
			}
			addfriendAdapter.notifyDataSetChanged();
			// Reached when the search returned nothing or every match was already a friend; the
			// lists are emptied and the no-result dialog is shown.
			if (userNameList.size() == 0) {
				userNameList.clear();
				userPhotoList.clear();
				addfriendAdapter.notifyDataSetChanged();
				progressDialog.dismiss();
				showdialog();
			}
			progressDialog.dismiss();
		} else if (r.objectName == "User" && r.methodName == "saveFriend"
				|| r.objectName == "User" && r.methodName == "inviteFriend") {
			progressDialog.dismiss();
		}
	}

	/**
	 * Not cancelable, so only Ok closes it; Ok empties the search field and focuses it for a new
	 * name.
	 */
	private void showdialog() {

		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setCancelable(false);
		alertbox.setMessage(getResources().getString(R.string.No_Result_Found));
		alertbox.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						txtFriendName.requestFocus();
						txtFriendName.setText("");
					}
				});
		alertbox.show();

	}

	/**
	 * Static, so it holds no implicit outer reference; it reaches the data through the activity
	 * passed to its constructor.
	 */
	private static class FriendAdapter extends BaseAdapter {
		private AddFriendActivity activity;

		public FriendAdapter(AddFriendActivity c) {
			activity = c;
		}

		public int getCount() {
			return activity.userNameList.size();
		}

		/**
		 * Returns the position rather than a User; onItemClick indexes userNameList itself.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			User currentFriend = activity.userNameList.get(position);
			View myView = null;
			// A row is inflated only when the list offers no recycled view to reuse.
			if (convertView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				myView = inflater.inflate(R.layout.a_addfriend_item, null);
			} else {
				myView = convertView;
			}

			TextView friendName = (TextView) myView
					.findViewById(R.id.addfriendicon_text);
			friendName.setText(currentFriend.UserName);

			ImageView friendImage = (ImageView) myView
					.findViewById(R.id.addfriendicon_image);
			activity.userPhotoList = new ArrayList<LannoraImageObject>();
			final Bitmap photoData = LannoraImageManager
					.getSharedObject(activity).getImageById(
							currentFriend.LannoraImageObjectId);
			friendImage.setImageBitmap(photoData);
			// No photo available: fall back to the default user image
			if (photoData == null) {
				// The default image is decoded from resources and rounded with radius 10 on each
				// such call.
				Bitmap roundedPhoto = Helper
						.getRoundedCornerBitmap(
								BitmapFactory.decodeResource(
										activity.getResources(),
										R.drawable.default_user), 10);
				friendImage.setImageBitmap(roundedPhoto);
			}
			return myView;
		}
	}
}
