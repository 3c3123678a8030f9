/*
 * Keeps the user's friend list in memory, loads it from the Friends table at construction and
 * refreshes it from the server through a FriendsRoutine registered with LannoraService. On each
 * run, the routine asks for friends when the session user's RoleId is positive. The getFriends
 * reply comes back through RequestReturned, which replaces the in-memory list, rewrites the table
 * and notifies FriendListeners. Listeners and the routine share the single friends list and
 * lastUpdate.
 */
package com.lannora.businesslogic.managers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lannora.baseobjects.User;
import com.lannora.businesslogic.LannoraService;
import com.lannora.businesslogic.base.LannoraRoutine;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Friends List Loading and Insertion
 * to DB Manager
 */

public class FriendsManager {
	private static FriendsManager _instance;
	public interface FriendListener {
		public void FriendReturned(ArrayList<User> users);
	}
	/**
	 * Registered by callers; notifyListeners walks this set on whatever thread triggers it.
	 */
	public final HashSet<FriendListener> listeners = new HashSet<FriendListener>();
	public long lastPhotoId;
	protected long lastUpdate;
	/**
	 * The same list object is handed to listeners, so they see later clears and additions.
	 */
	public final ArrayList<User> friends= new ArrayList<User>();
	
	/**
	 * Does the periodic work: it registers with ServerManager on startup, requests friends on each
	 * run and handles the getFriends reply.
	 */
	private static class FriendsRoutine extends LannoraRoutine implements ServerListener {
		private FriendsManager friendsManager;
		private DatabaseManager databaseManager;
		@Override
		public void startup() {
			tickRate = 4;
			super.startup();
			friendsManager = FriendsManager.getSharedObject(context);
			databaseManager = DatabaseManager.getSharedObject(context);
			// Without this registration RequestReturned never gets the getFriends reply.
			ServerManager.getSharedObject().listeners.add(this);
		}
		
		@Override
		public void run() {
			super.run();
			// The request is made only for a positive RoleId; otherwise the run does nothing.
			if (SessionManager.getSharedObject().user.RoleId > 0) {
				User user = new User();
				user.getFriends();
			}
		}
		
		@Override
		public void shutdown() {
			ServerManager.getSharedObject().listeners.remove(this);
			super.shutdown();
		}

		@Override
		public void RequestFailed(ServerRequest request) {}
		
		@Override
		public void RequestLoading() {}

		@Override
		public void RequestReturned(ServerRequest request) {
			// Strings are compared with ==, by identity, so a match needs the request to hold the
			// same constant instances.
			if (request.objectName=="User" && request.methodName=="getUser") {
				// A getUser reply moves updateTime to one second past now.
				updateTime = (new Date()).getTime() + 1000;
			} else if (request.objectName=="User" && request.methodName=="getFriends") {
				ArrayList<User> allfriends = (ArrayList<User>)request.result;
				// The list is replaced even when the reply is empty, so an empty reply leaves
				// listeners with no friends.
				friendsManager.friends.clear();
				friendsManager.friends.addAll(allfriends);
				
				// An empty reply only raises noObjectCount and leaves the Friends table as it was;
				// for example, after a reply of 3 friends and then an empty one, the table still
				// holds those 3 rows.
				if (allfriends.size() == 0) {
					noObjectCount++;
				} else {
					storeFriends(allfriends);
				}
				// Set on every getFriends reply, empty or not, before listeners are notified.
				friendsManager.lastUpdate = (new Date()).getTime();
				friendsManager.notifyListeners();
			}
		} // RequestReturned
		
		public synchronized void storeFriends(ArrayList<User> allfriends) {
			SQLiteDatabase sqdb = databaseManager.getWritableDatabase();
			// Runs outside the transaction, so the old rows are gone even if the inserts below are
			// rolled back.
			sqdb.execSQL("DELETE FROM Friends");
			sqdb.beginTransaction();
			try {
				for(User friend : allfriends) {
					sqdb.insert("Friends", null, getContentValues(friend));
				}
				// Reached only when no SQLiteException was thrown; otherwise endTransaction rolls
				// back every insert of this call.
				sqdb.setTransactionSuccessful();
			} catch(SQLiteException e) {
				e.printStackTrace();
			}
			finally {sqdb.endTransaction();}
		}
		
		
		/**
		 * Booleans are stored as 1 or 0, which the constructor reads back with ==1.
		 */
		public ContentValues getContentValues(User friend) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("Id",friend.Id);
			contentValues.put("UserName",friend.UserName);
			contentValues.put("StateId",(friend.StateId));
			contentValues.put("Longitude",(friend.Lon));
			contentValues.put("Latitude",(friend.Lat));
			contentValues.put("LannoraImageObjectId",(friend.LannoraImageObjectId));
			contentValues.put("IsBlocked",(friend.IsBlocked ? 1 : 0));
			contentValues.put("InvitationSent",(friend.InvitationSent ? 1 : 0));
			contentValues.put("IsOwner",(friend.IsOwner ? 1 : 0));
			contentValues.put("FriendHasAccepted",(friend.IsAccepted ? 1 : 0));
			return contentValues;
		}
	} // class FriendsRoutine
	
	public static FriendsManager getSharedObject(Context currentContext) {
		if(_instance == null)
			_instance = new FriendsManager(currentContext);
		return _instance;
	}
	
	/**
	 * Fills friends from the table so listeners have data before the first server reply. Cursor
	 * indices 0 to 9 follow the column order of the SELECT below.
	 */
	public FriendsManager(Context currentContext) {
		DatabaseManager databaseManager = DatabaseManager.getSharedObject(currentContext);
		SQLiteDatabase sqdb = databaseManager.getReadableDatabase();
		try{
			String selectQuery = "SELECT Id,UserName,StateId,Longitude,Latitude,LannoraImageObjectId,IsBlocked,InvitationSent,IsOwner,FriendHasAccepted FROM Friends";
			Cursor cursor = sqdb.rawQuery(selectQuery, null);
			int resultCount = cursor.getCount();
			if (resultCount!=0)
			{
				cursor.moveToFirst();
				for(int i = 0; i < resultCount; i++) {
					User friend = new User();
					friend.Id = cursor.getInt(0);
					friend.UserName =cursor.getString(1);
					friend.StateId = cursor.getInt(2);
					friend.Lon = cursor.getDouble(3);
					friend.Lat = cursor.getDouble(4);
					friend.LannoraImageObjectId = cursor.getInt(5);
					friend.IsBlocked = (cursor.getInt(6)==1 ? true : false);
					friend.InvitationSent = (cursor.getInt(7)==1 ? true : false);
					friend.IsOwner = (cursor.getInt(8)==1 ? true : false);
					friend.IsAccepted = (cursor.getInt(9)==1 ? true : false);
					// Moving before the add is harmless because friend is already filled from the
					// current row.
					cursor.moveToNext();
					friends.add(friend);
				}
			}
			cursor.deactivate();
			cursor.close();
		} catch(SQLiteException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes locally and notifies at once without waiting for the server's reply to deleteFriend.
	 */
	public void deleteFriend(User friend) {
		friends.remove(friend);
		User user = new User();
		user.deleteFriend(Long.toString(friend.Id));
		notifyListeners();
	}
	private FriendsRoutine updateRoutine = null;
	public void startUpdating() {
		if(updateRoutine == null){
			updateRoutine = new FriendsRoutine();
			LannoraService.addRoutine(updateRoutine);
		}
	}
	
	/**
	 * Hint an existing update routine, that there may be an update soon.
	 */
	public void wakeUp() {
		if(updateRoutine != null){
			// Does nothing unless startUpdating has created a routine.
			updateRoutine.wakeUp();
		}
	}
	
	public void stopUpdating(){
		if(updateRoutine != null){
			LannoraService.removeRoutine(updateRoutine);
			updateRoutine = null;
		}
	}
	public long getLastUpdate() {
		return this.lastUpdate;
	}
	
	/**
	 * Activity listeners are called on their UI thread; all others are called on the thread that
	 * calls notifyListeners.
	 */
	public void notifyListeners() {
		for(final FriendListener listener : listeners) {
			if (listener instanceof Activity) {
				Activity activity = (Activity) listener;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.FriendReturned(friends);
					}
				});
			} else {
				listener.FriendReturned(friends);
			}
		}
	}
}
