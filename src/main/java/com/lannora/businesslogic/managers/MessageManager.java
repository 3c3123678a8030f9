/*
 * Holds private messages in memory, mirrors them in the local Messages table and polls the server
 * for newer ones. The constructor loads every stored row and the highest stored Id, and
 * getSharedObject keeps one instance. While updating, a MessageRoutine registered with
 * LannoraService sends lastMessageId to the server on each run. Each reply is stripped of
 * already-known Ids, may raise one notification for an unread message from a known friend, and is
 * appended to memory and the database. Listeners are then always notified, even when nothing new
 * arrived.
 */
package com.lannora.businesslogic.managers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lannora.baseobjects.PrivateMessage;
import com.lannora.baseobjects.User;
import com.lannora.businesslogic.LannoraService;
import com.lannora.businesslogic.base.LannoraRoutine;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class MessageManager {
	
	/**
	 * Icon resource passed to each message notification; 0 until another part of the program
	 * assigns it.
	 */
	public static int applicationIcon = 0 ;
	
	/**
	 * Highest message Id known here; sent as the starting point of the next server request.
	 */
	public long lastMessageId;
	public final HashSet<MessageListener> listeners = new HashSet<MessageListener>();		
	/**
	 * Shared list handed to listeners as-is; new messages are appended to it and never removed
	 * here.
	 */
	public final ArrayList<PrivateMessage> messages = new ArrayList<PrivateMessage>();
	
	public long userId;
	
	//Updating
	protected long lastUpdate;
	
	//Singleton member variables
	private static MessageManager _instance;
	private MessageRoutine updateRoutine;
	
	
	/**
	 * If the database is not open, both the message list and lastMessageId stay empty and 0.
	 */
	public MessageManager(Context currentContext){
		lastMessageId = 0;

		DatabaseManager databaseManager = DatabaseManager.getSharedObject(currentContext);
		SQLiteDatabase  sqdb = databaseManager.getReadableDatabase();
		
		if (sqdb.isOpen()){
			try{
				// With an empty table count is 0, lastMessageId stays 0, and the first request
				// asks from "0".
				Cursor cursor = sqdb.rawQuery("SELECT Id FROM Messages ORDER BY Id DESC LIMIT 1", null);
				
				int count = cursor.getCount();
				int columnid = cursor.getColumnIndexOrThrow("Id");
				
				cursor.moveToFirst();
				
				if (count != 0) {
					lastMessageId = cursor.getInt(columnid);
				}
			
				cursor.deactivate();
				cursor.close();
			}
			catch (SQLiteException exception){
				exception.printStackTrace();
			}
			
			
			try{
				// Column order here matches the cursor.getInt indexes below; booleans are stored
				// as 1 or 0.
				Cursor cursor = sqdb.rawQuery("SELECT Id,SenderUserId,ReceipentUserId,Message,DeletedBySender,DeletedByReceipent,IsRead,CreatedAt FROM Messages",null);
				System.out.println("CURRENTLY " + cursor.getCount() + "  MESSAGES");
				
				while (cursor.moveToNext()){
					PrivateMessage message = new PrivateMessage();
				
					message.Id = cursor.getInt(0);
					message.SenderUserId = cursor.getInt(1);
					message.ReceipentUserId = cursor.getInt(2);
					message.Message = cursor.getString(3);
					message.DeletedBySender = (cursor.getInt(4) == 1) ? true : false;
					message.DeletedByReceipent = (cursor.getInt(5) == 1) ? true : false;
						
					message.IsRead = (cursor.getInt(6) == 1) ? true : false;
					// CreatedAt is stored as milliseconds since the epoch, as written by
					// storeMessages.
					message.CreatedAt = new Date();
					message.CreatedAt.setTime(cursor.getLong(7));
				
					messages.add(message);
				}
			
				cursor.deactivate();
				cursor.close();
			}
			catch (SQLiteException exception){
				exception.printStackTrace();
			}	
		}
	}
	
	/**
	 * Synchronized so concurrent first calls build only one instance; later context arguments are
	 * ignored.
	 */
	public synchronized static MessageManager getSharedObject(Context currentContext){
		if (_instance == null){
			_instance = new MessageManager(currentContext);
		}

		return _instance;
	}
	
	public long getLastUpdate(){
		return lastUpdate;
	}
	
	/**
	 * Adding the routine twice is avoided by the null check; wakeUp only reaches a running
	 * routine.
	 */
	public void startUpdating() {
		if (updateRoutine == null) {
			updateRoutine = new MessageRoutine();
			LannoraService.addRoutine(updateRoutine);
		}
	}
	
	public void stopUpdating() {
		if (updateRoutine != null) {
			LannoraService.removeRoutine(updateRoutine);
			updateRoutine = null;
		}
	}
	
	public void wakeUp() {
		if (updateRoutine != null) {
			updateRoutine.wakeUp();
		}
	}
	
	/**
	 * Registers as a server listener in startup and unregisters in shutdown, so replies are only
	 * handled while the routine runs.
	 */
	static private class MessageRoutine extends LannoraRoutine implements ServerListener  {
		
		MessageManager messageManager;
		DatabaseManager databaseManager;
		
		public MessageRoutine() {
			
		}
		
		public void startup() {
			super.startup();
			
			databaseManager = DatabaseManager.getSharedObject(context);
			messageManager = MessageManager.getSharedObject(context);
	
			ServerManager.getSharedObject().listeners.add(this);
		}
		
		public void run() {
			super.run();
			
			// Only users with a positive RoleId poll; the session user must be set, or this line
			// throws.
			if (SessionManager.getSharedObject().user.RoleId > 0 ){
				PrivateMessage pvtMessage = new PrivateMessage();
				String parameters = new Long(messageManager.lastMessageId).toString();
	
				pvtMessage.getChangedMessages(parameters);
			}
		}
		
		public void shutdown() {
			super.shutdown();
			
			ServerManager.getSharedObject().listeners.remove(this);
		}
		
		public void RequestFailed(ServerRequest r){
			if (r.objectName == "PrivateMessage"){
				String methodName = r.methodName;
			}
		}
		
		public void RequestLoading() {
			
		}

		public void RequestReturned(ServerRequest r){
			if (r.objectName == "User" && r.methodName == "getUser"){
				// Sets the inherited updateTime to one millisecond past now whenever a getUser
				// reply arrives.
				updateTime = new Date().getTime() + 1;
			}
			else if (r.objectName == "PrivateMessage" && r.methodName == "getChangedMessages"){
				ArrayList<PrivateMessage> newMessages = (ArrayList<PrivateMessage>) r.result;
				
				// The loop walks this copy so that newMessages can have duplicates removed without
				// changing the list being iterated.
				ArrayList<PrivateMessage> newMessageCopy = new ArrayList<PrivateMessage>(newMessages);
				
				boolean showedNotification = false;
				for (PrivateMessage newMessage : newMessageCopy){
					boolean alreadyExists = false;
					
					// Duplicates are matched by Id against everything already held in memory.
					for (PrivateMessage oldMessage : messageManager.messages){
						if ( oldMessage.Id == newMessage.Id){
							alreadyExists = true;
							
							break;
						}
					}
					
					if (alreadyExists){
						newMessages.remove(newMessage);
					}
					else if (!newMessage.IsRead){
						
						// At most one notification is built per reply; showedNotification becomes
						// true only after an unread message from a known friend, or once one was
						// already shown.
						if (!showedNotification){
							ArrayList<User> userFriends = FriendsManager.getSharedObject(context).friends;
							boolean foundUser = false;
							String friendName = null;
							
							for (User friend : userFriends){
								if (friend.Id == newMessage.SenderUserId){
									foundUser = true;
									friendName = friend.UserName;
									break;
								}
							}
							
							// When the sender is not in the friends list, the continue below
							// leaves showedNotification false, so the next unread message is
							// tried.
							if (foundUser){								
								// If the current user sent the message, the intent carries the
								// other party's id, so it always names the conversation partner.
								long from = (newMessage.SenderUserId == SessionManager.getSharedObject().user.Id) ? newMessage.ReceipentUserId :  newMessage.SenderUserId;
								
								int identifier = context.getResources().getIdentifier("Message_Arrived", "string", context.getPackageName());
								// The title is formatted with the size newMessages has at this
								// moment.
								String contentTitle = String.format(context.getString(identifier), newMessages.size());
								String contentText = friendName + ": " + newMessage.Message;
					
								NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
								Notification notification = new Notification(applicationIcon, contentText, System.currentTimeMillis() + 1000);
								notification.flags |= Notification.FLAG_AUTO_CANCEL;
								
								// TODO store in general identifier
								final String MESSAGE_NOTIFICATION = "com.lannora.MessageDetailViewController";
								
								Intent intent = new Intent(MESSAGE_NOTIFICATION);
								intent.putExtra("ObjectId",from);
								PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, Intent.FILL_IN_ACTION | PendingIntent.FLAG_UPDATE_CURRENT);
					
							    notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
							   
							    SettingsManager settings = SettingsManager.getSharedObject();
							    settings.load(context);
							    
							    if (settings.audioOn){
							    	notification.defaults |= Notification.DEFAULT_SOUND;
							    }
							    
						        if (settings.vibrateOn){
						            notification.defaults |= Notification.DEFAULT_VIBRATE;
						        }
						        
						        // The same tag and id 0 are used every time, so a new notification
						        // replaces the previous one.
						        manager.notify("New Message",0, notification);
							}
							else {
								// Sender is not a known friend: try the next message for the notification
								continue;
							}
						}
						
						showedNotification = true;
					}
				}
				
				// An empty reply increases the inherited noObjectCount; otherwise lastMessageId
				// takes the first remaining entry's Id.
				if (newMessages.size() == 0){
					noObjectCount++;
				}
				else {
					messageManager.lastMessageId = newMessages.get(0).Id;
					messageManager.messages.addAll(newMessages);
					
					storeMessages(newMessages);
				}
				
				// Set and listeners notified for every reply, empty or not.
				messageManager.lastUpdate = new Date().getTime();
				messageManager.notifyListeners();
			}
		}

		/**
		 * All inserts share one transaction. endTransaction in finally commits only if
		 * setTransactionSuccessful was reached.
		 */
		private synchronized void storeMessages(ArrayList<PrivateMessage > newMessages) {
			SQLiteDatabase  sqdb = databaseManager.getWritableDatabase();

			sqdb.beginTransaction();
			try{
				for (PrivateMessage message : newMessages){
					ContentValues contentValues = new ContentValues();
					
					contentValues.put("Id", message.Id);
					contentValues.put("SenderUserId",message.SenderUserId);
					contentValues.put("ReceipentUserId",message.ReceipentUserId);
					contentValues.put("Message",message.Message);
					contentValues.put("DeletedBySender",message.DeletedBySender ? 1 : 0);
					contentValues.put("DeletedByReceipent",message.DeletedByReceipent ? 1 : 0);
					contentValues.put("IsRead",message.IsRead ? 1 : 0);
					contentValues.put("CreatedAt",message.CreatedAt.getTime());
					
					try{
						sqdb.insertOrThrow("Messages", null, contentValues);
					}
					catch (SQLiteConstraintException e) {
						 Log.e("Already Messages","true");
					}
				}
			
				sqdb.setTransactionSuccessful();
			}
			catch (SQLiteException exception){
				exception.printStackTrace();
			}
			finally{
				sqdb.endTransaction();
			}
		}
	}
	
	public interface MessageListener {
		void MessageReturned(ArrayList<PrivateMessage> messages);
	}
	
	/**
	 * Passes the shared messages list itself; Activity listeners receive it on their UI thread.
	 */
	public void notifyListeners() {
		for (final MessageListener listener : listeners) {
			if (listener instanceof Activity) {
				((Activity) listener).runOnUiThread(new Runnable() {
					public void run() {
						listener.MessageReturned(messages);
					}
				});
			} else {
				listener.MessageReturned(messages);
			}
		}
	}
}
