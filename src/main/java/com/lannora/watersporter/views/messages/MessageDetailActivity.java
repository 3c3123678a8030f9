/*
 * Shows the conversation with one friend and lets the user send messages and manage that friend.
 * onCreate finds the friend in the shared FriendsManager list by the "ObjectId" extra.
 * MessageReturned then filters the shared MessageManager list down to that friend, sorts it by
 * creation time and marks it read in memory and in the local Messages table. The input row is
 * visible only while the friend is an owner, has no pending invitation and is not blocked; dialogs
 * and menu items change those flags and call User request methods. Server replies arrive through
 * RequestReturned and RequestFailed, which close the progress dialog, while onResume and onPause
 * register and unregister the activity as a listener.
 */
package com.lannora.watersporter.views.messages;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.baseobjects.PrivateMessage;
import com.lannora.baseobjects.User;
import com.lannora.businesslogic.base.Helper;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.DatabaseManager;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.FriendsManager;
import com.lannora.businesslogic.managers.MessageManager;
import com.lannora.businesslogic.managers.MessageManager.MessageListener;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;
import com.lannora.watersporter.views.map.MapActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MessageDetailActivity extends LannoraActivity implements ServerListener, OnClickListener, MessageListener {

	/**
	 * Filtered, time-sorted messages for currentFriend that MessageAdapter renders;
	 * MessageReturned rebuilds it and onClick appends to it.
	 */
	ArrayList<PrivateMessage> userMessages = new ArrayList<PrivateMessage>();
	TextView userNameLabel;
	ListView messageList;
	ImageView userImageView;
	LinearLayout newMessageLayout;
	/**
	 * Dialog ids for showDialog; they are separate from the MENU_ ids below, which reuse the same
	 * numbers.
	 */
	private static final int INVITED_YOU = 0;
	private static final int YOU_INVITED = 1;
	private static final int UNBLOCK_THE_USER = 2;
	ProgressDialog progressDialog;
	EditText messageTextView;
	Button sendButton;
	/**
	 * Stays a fresh User when no friend in the list has the requested id, so the flag checks in
	 * onCreate read that object's default values.
	 */
	User currentFriend = new User();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedTab = 2;
		setContentView(R.layout.a_messagedetail);
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		progressDialog = new ProgressDialog(MessageDetailActivity.this);

		// Falls back to 0 when the extra is absent, so then only a friend whose Id is 0 would
		// match.
		long userId = getIntent().getLongExtra("ObjectId", 0);

		userNameLabel = (TextView) this.findViewById(R.id.txtuserNameMessageDetail);
		sendButton = (Button) this.findViewById(R.id.sendButton);
		messageTextView = (EditText) this.findViewById(R.id.newMessageEditText);
		userImageView = (ImageView) this.findViewById(R.id.user_img);
		
		ArrayList<PrivateMessage> allMessages = MessageManager.getSharedObject(this).messages;
		ArrayList<User> friends = FriendsManager.getSharedObject(MessageDetailActivity.this).friends;
		
		// Linear search over the shared friends list; the first friend with a matching Id wins.
		for (User friend : friends) {
			if (friend.Id == userId) {
				currentFriend = friend;
				break;
			}
		}
		
		newMessageLayout= (LinearLayout) findViewById(R.id.newMessageLayout);
		// Same visibility rule as changeUserFriend: the row is hidden if any one of the three
		// conditions blocks messaging.
		if (!currentFriend.IsOwner || currentFriend.InvitationSent || currentFriend.IsBlocked)
		{
			newMessageLayout.setVisibility(LinearLayout.GONE);
		}
		
		// Only one prompt is shown, checked in this order; for example, a friend who is both not
		// an owner and blocked gets the accept-invitation prompt, not the unblock one.
		if (!currentFriend.IsOwner) 
		{
			showDialog(INVITED_YOU, currentFriend);
		}
		else if (currentFriend.InvitationSent){
			showDialog(YOU_INVITED, currentFriend);
		}
		else if (currentFriend.IsBlocked){
			showDialog(UNBLOCK_THE_USER, currentFriend);
		}
		
		// The adapter must exist before MessageReturned runs below, because that method calls
		// notifyDataSetChanged on it.
		adapter = new MessageAdapter(MessageDetailActivity.this);
		
		Bitmap photoData = null;
		// An image id of 0 means no stored photo; either the photo or the default_user drawable is
		// rounded with radius 10 before display.
		if (currentFriend.LannoraImageObjectId != 0) {
			photoData = LannoraImageManager.getSharedObject(this).getImageById(currentFriend.LannoraImageObjectId);
		}
		if (photoData != null) {
			photoData = Helper.getRoundedCornerBitmap(photoData, 10);
			userImageView.setImageBitmap(photoData);
		}
		else {
			Bitmap defaultIcon = Helper.getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_user), 10);
			userImageView.setImageBitmap(defaultIcon);
		}
		
		userNameLabel.setText(currentFriend.UserName);
		messageList = (ListView) this.findViewById(R.id.myList);
		messageList.setAdapter(this.adapter);
		// A transparent cache colour hint keeps the list from drawing a solid background behind
		// rows while it scrolls.
		messageList.setCacheColorHint(0);
		messageList.setFocusable(false);
		messageList.setClickable(false);

		// The first fill uses the same path as later updates pushed by MessageManager.
		MessageReturned(allMessages);
		sendButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == sendButton) {
			// Empty input is ignored, but text made only of spaces is still sent.
			if (messageTextView.getText().toString().length() > 0) {
				PrivateMessage pm = new PrivateMessage();
				pm.CreatedAt = new Date();
				pm.SenderUserId = SessionManager.getSharedObject().user.Id;
				pm.ReceipentUserId = currentFriend.Id;
				pm.Message = messageTextView.getText().toString();
				ArrayList<PrivateMessage> newMessages = new ArrayList<PrivateMessage>();
				newMessages.add(pm);
				// The reply to this save is matched in RequestReturned or RequestFailed by object
				// name PrivateMessage and method saveMessages.
				pm.saveMessages(newMessages);
				progressDialog.show(6, getResources().getString(R.string.Saving_Message));
				messageTextView.setText("");
				// The message is shown at once, before any reply arrives, and the list scrolls to
				// the last row.
				userMessages.add(pm);
				adapter.notifyDataSetChanged();
				messageList.setSelection(adapter.getCount());
			}
		}
		else {
			// Clicks on any other view go to the base activity's handler.
			super.onClick(v);
		}
	}

	/**
	 * The currentFriend parameter shadows the field; onCreate passes the field itself, so changes
	 * made in the button listeners hit the same User the rest of the activity reads.
	 */
	private void showDialog(int id, final User currentFriend) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(MessageDetailActivity.this);
		switch (id) {
		case INVITED_YOU:
			
			//Dialog Box to ask if we are going to accept the invitation
			alertbox.setMessage(R.string.Accept_Invitation);
			alertbox.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
					// Flags are set before changeUserFriend so that it reveals the input row, and
					// then inviteFriend is called with the id as text.
					currentFriend.IsOwner = true;
					currentFriend.IsAccepted = true;
					currentFriend.InvitationSent = false;
					changeUserFriend(currentFriend);
					currentFriend.inviteFriend(currentFriend.Id+"");
					
				}
			});
			alertbox.setNegativeButton(R.string.Cancel, null);
			alertbox.show();
			break;
		case YOU_INVITED:
			
			//Dialog Box to ask if we want to withdraw the invitation
			alertbox.setMessage(R.string.Withdraw_Invitation);
			alertbox.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
						// The friend is removed from the shared list and listeners are told before
						// the activity closes.
						progressDialog.show(4, getResources().getString(R.string.WithDrawing_Invitation));
						currentFriend.IsAccepted = false;
						currentFriend.withdrawInvitation(currentFriend.Id+"");
						FriendsManager fmm = FriendsManager.getSharedObject(MessageDetailActivity.this);
						fmm.friends.remove(currentFriend);
						fmm.notifyListeners();
						finish();
				}
			});
			alertbox.setNegativeButton(R.string.No, null);
			alertbox.show();
			break;
			
		case UNBLOCK_THE_USER:
			
			//Dialog Box to ask if we want to unblock the user
			alertbox.setMessage(R.string.Unblock_Friend);
			alertbox.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
					// Clearing the flag first lets changeUserFriend show the input row again if
					// the friend is also an owner with no pending invitation.
					currentFriend.IsBlocked = false;
					changeUserFriend(currentFriend);
					currentFriend.unblockFriend(currentFriend.Id+"");
				}
			});
			alertbox.setNegativeButton(R.string.No, null);
			alertbox.show();
		default:
			break;
		}

	}
	
	/**
	 * Shows the saving dialog, tells friend listeners that flags changed, and reapplies the
	 * visibility rule used in onCreate.
	 */
	protected void changeUserFriend(User currentFriend) {
		progressDialog.show(1, getString(R.string.Saving_Friends));
		FriendsManager.getSharedObject(this).notifyListeners();
		if (currentFriend.IsOwner && !currentFriend.InvitationSent && !currentFriend.IsBlocked)
		{
			newMessageLayout.setVisibility(LinearLayout.VISIBLE);
		}
		else
		{
			newMessageLayout.setVisibility(LinearLayout.GONE);
		}
	
	}

	public void onPause() {
		// Unregistering here keeps server and message callbacks from reaching the activity while
		// it is paused; onResume adds it back.
		ServerManager.getSharedObject().listeners.remove(this);
		MessageManager.getSharedObject(this).listeners.remove(this);
		super.onPause();
	}

	public void onResume() {
		ServerManager.getSharedObject().listeners.add(this);
		MessageManager.getSharedObject(this).listeners.add(this);
		super.onResume();
	}

	/**
	 * Menu item ids, checked in onOptionsItemSelected.
	 */
	private static final int MENU_BLOCK_USER = 0;
	private static final int MENU_SHOWON_MAP = 1;
	private static final int MENU_DELETE_USER = 2;
	private static final int MENU_CLEAR_MESSAGES = 3;
	private static final int MENU_UNBLOCK_USER = 4;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is prepared. Block or Unblock is chosen only from the
		// input row's visibility, so a row hidden for a pending invitation or a non-owner friend
		// also offers Unblock.
		menu.clear();
		if (newMessageLayout.getVisibility()==LinearLayout.GONE)
		{
			menu.add(0, MENU_UNBLOCK_USER, 0, getString(R.string.UnBlock)).setIcon(R.drawable.ic_menu_stop);		
		}
		else
		{
			menu.add(0, MENU_BLOCK_USER, 0, getString(R.string.Block)).setIcon(R.drawable.ic_menu_stop);
		}
		menu.add(0, MENU_SHOWON_MAP, 0, getString(R.string.Show_on_map)).setIcon(R.drawable.location);
		menu.add(0, MENU_DELETE_USER, 0, getString(R.string.Delete_User)).setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, MENU_CLEAR_MESSAGES, 0, getString(R.string.Clear_messages)).setIcon(android.R.drawable.ic_menu_delete);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The activity closes right after deleteFriend is called; a later deleteFriend reply calls
		// finish again in RequestReturned.
		case MENU_DELETE_USER:
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage(R.string.Are_You_Sure);
			alertbox.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
					FriendsManager.getSharedObject(MessageDetailActivity.this).deleteFriend(currentFriend);
					FriendsManager.getSharedObject(MessageDetailActivity.this).notifyListeners();
					finish();
				}
			});
			alertbox.setNegativeButton(R.string.No, null);
			alertbox.show();
			break;
			
		// No confirmation is asked here, and unblockFriend is called before changeUserFriend, the
		// reverse of the dialog path.
		case MENU_UNBLOCK_USER:
			currentFriend.IsBlocked = false;
			currentFriend.unblockFriend(currentFriend.Id+"");
			changeUserFriend(currentFriend);
			break;
			
		// Blocking hides the input row directly instead of going through changeUserFriend.
		case MENU_BLOCK_USER:
			progressDialog.show(2, getResources().getString(R.string.Blocking_User)); 
			currentFriend.IsBlocked = true;
			currentFriend.blockFriend(currentFriend.Id+"");
			FriendsManager.getSharedObject(this).notifyListeners();
			newMessageLayout.setVisibility(LinearLayout.GONE);
			break;
			
			
			
		// The friend's stored coordinates are passed to the map as the latitude and longitude
		// extras.
		case MENU_SHOWON_MAP:
			
			Intent viewdetails = new Intent(MessageDetailActivity.this, MapActivity.class); 
			viewdetails.putExtra("latitude", currentFriend.Lat);
			viewdetails.putExtra("longitude", currentFriend.Lon);
			startActivity(viewdetails);
			
			break;
			
		case MENU_CLEAR_MESSAGES:
			AlertDialog.Builder alertboxDeleteMessages = new AlertDialog.Builder(this);
			alertboxDeleteMessages.setMessage(R.string.Are_You_Sure);
			alertboxDeleteMessages.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
					// Local rows where the friend is either sender or recipient are deleted,
					// deleteMessages is requested with the friend id, and matching messages are
					// dropped from the shared manager list.
					SQLiteDatabase db = DatabaseManager.getSharedObject(MessageDetailActivity.this).getWritableDatabase();
					db.delete("Messages", "ReceipentUserId=? OR SenderUserId=?", new String[] {new Long(currentFriend.Id).toString(), new Long(currentFriend.Id).toString() } );
					db.close();
					PrivateMessage privateMessage = new PrivateMessage();
					privateMessage.deleteMessages(Long.toString(currentFriend.Id));
					ArrayList<PrivateMessage> managerMessages = MessageManager.getSharedObject(MessageDetailActivity.this).messages;
					// Iterating over a copy lets messages be removed from the shared list, since
					// removing from an ArrayList inside its own for-each loop throws
					// ConcurrentModificationException.
					ArrayList<PrivateMessage> copyMessages = new ArrayList<PrivateMessage>(managerMessages);
					for (PrivateMessage message : copyMessages) {
						if (message.ReceipentUserId == currentFriend.Id || message.SenderUserId == currentFriend.Id)
							managerMessages.remove(message);
					}
					// Registered listeners are told so they can refresh from the trimmed list.
					MessageManager.getSharedObject(MessageDetailActivity.this).notifyListeners();
				}
			});
			alertboxDeleteMessages.setNegativeButton(R.string.No, null);
			alertboxDeleteMessages.show();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public void RequestReturned(ServerRequest request) {
		// Replies are told apart by object and method name. Most just close the progress dialog,
		// deleteFriend also closes the activity, and saveMessages also wakes MessageManager and
		// hides the keyboard.
		if ((request.objectName == "PrivateMessage" && request.methodName == "deleteMessages") ||
				(request.objectName == "User" && (request.methodName == "withdrawInvitation" || request.methodName == "inviteFriend" || request.methodName == "unblockFriend" || request.methodName == "blockFriend")))
		{ 
			progressDialog.dismiss();
		}
		else if (request.objectName == "User" && request.methodName == "deleteFriend") {
			progressDialog.dismiss();
			finish();
		}
		else if (request.objectName == "PrivateMessage" && request.methodName == "saveMessages") {
			progressDialog.dismiss();
			MessageManager.getSharedObject(this).wakeUp();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	  		imm.hideSoftInputFromWindow(messageTextView.getWindowToken(), 0);
		}
	}

	/**
	 * A failed save only closes the dialog; the message appended in onClick stays in userMessages.
	 */
	public void RequestFailed(ServerRequest request) {
		if ((request.objectName == "PrivateMessage" && (request.methodName == "saveMessages" || 
				request.methodName == "deleteMessages")) ||
				(request.objectName == "User" && (request.methodName == "withdrawInvitation" || 
						request.methodName == "inviteFriend" ||	request.methodName == "deleteFriend" || request.methodName == "unblockFriend" || request.methodName == "blockFriend") ) )
			progressDialog.dismiss();
	}

	public void RequestLoading() {

	}

	MessageAdapter adapter;

	/**
	 * For each message the other party is the recipient when the session user sent it and the
	 * sender otherwise. With session user 5, a message from 5 to 9 gives 9, which is kept when
	 * currentFriend.Id is 9. Kept messages are flagged IsRead on the shared objects themselves.
	 */
	public void MessageReturned(ArrayList<PrivateMessage> messages) {
		userMessages.clear();
		for (PrivateMessage pm : messages) {
			Long otherUserId = pm.SenderUserId == SessionManager.getSharedObject().user.Id ? pm.ReceipentUserId
					: pm.SenderUserId;
			if (currentFriend.Id == otherUserId) {
				userMessages.add(pm);
				pm.IsRead = true;
			}
		}
		// Sorted oldest first, then the list scrolls to the last row so the newest message is
		// visible.
		Collections.sort(userMessages, new sortMessages());
		adapter.notifyDataSetChanged();
		messageList.setSelection(adapter.getCount());

		SQLiteDatabase db = DatabaseManager.getSharedObject(this).getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("IsRead", 1);
		// Every stored row with the friend as sender or recipient is marked read, not just the
		// rows held in memory.
		db.update("Messages", contentValues, "ReceipentUserId=? OR SenderUserId=?", new String[] {new Long(currentFriend.Id).toString(), new Long(currentFriend.Id).toString() } );
		db.close();
	}

	/**
	 * Reads userMessages and currentFriend straight from the activity; getItem returns null and
	 * item ids are just positions.
	 */
	private static class MessageAdapter extends BaseAdapter {

		MessageDetailActivity activity;

		public MessageAdapter(MessageDetailActivity activity) {
			super();
			this.activity = activity;
		}

		public int getCount() {
			return activity.userMessages.size();
		}

		public String getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = activity.getLayoutInflater();
			View row;
			// Messages addressed to the friend, which are the user's own, use the even row layout;
			// messages from the friend use the odd one.
			if (activity.userMessages.get(position).ReceipentUserId == activity.currentFriend.Id) {
				row = inflater.inflate(R.layout.list_row_layout_even, parent, false);
			}
			else {
				row = inflater.inflate(R.layout.list_row_layout_odd, parent, false);
			}

			TextView dateLabel = (TextView) row.findViewById(R.id.dateLabel);
			TextView messageLabel = (TextView) row.findViewById(R.id.messageLabel);

			// Long date with short time in the default locale.
			DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
			String date = formatter.format(activity.userMessages.get(position).CreatedAt);

			dateLabel.setText(date);
			messageLabel.setText(activity.userMessages.get(position).Message);
			return row;
		}
	}
	
	
	/**
	 * Orders messages by CreatedAt ascending; both messages must have CreatedAt set.
	 */
	public class sortMessages implements Comparator {

		public int compare(Object o1, Object o2) {
			return ((PrivateMessage) o1).CreatedAt.compareTo(((PrivateMessage) o2).CreatedAt);
		}
	}

}
