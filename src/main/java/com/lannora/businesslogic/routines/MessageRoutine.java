/*
 * Asks the server for private messages changed since the last known id, adds the unseen ones to
 * MessageManager, stores them in the Messages table, and raises at most one status-bar
 * notification per batch for an unread message from a known friend. startup must run before run,
 * because it fetches the database and message managers and registers with ServerManager; shutdown
 * unregisters. run sends the request only when the user's RoleId is above zero. RequestReturned
 * filters out messages already held, builds the notification, then updates lastMessageId, the
 * in-memory list, the database and the listeners.
 */
package com.lannora.businesslogic.routines;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lannora.baseobjects.PrivateMessage;
import com.lannora.baseobjects.User;
import com.lannora.businesslogic.base.LannoraRoutine;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.DatabaseManager;
import com.lannora.businesslogic.managers.FriendsManager;
import com.lannora.businesslogic.managers.MessageManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.businesslogic.managers.SettingsManager;

import java.util.ArrayList;
import java.util.Date;

/** Polls the server for changed private messages, notifies about new ones and stores them.
 */
public class MessageRoutine extends LannoraRoutine implements ServerListener{

    public static final String PREFS_NAME = "LannoraPrefsFile";

    DatabaseManager databaseManager;

    MessageManager messageManager;

    @Override
    public void startup(){

        super.startup();
        databaseManager = DatabaseManager.getSharedObject(context);
        messageManager = MessageManager.getSharedObject(context);
        // The routine stays registered until shutdown, so it also receives replies to requests
        // made elsewhere, such as getUser.
        ServerManager.getSharedObject().listeners.add(this);
    }



    @Override
    public void run(){
        super.run();
        /** If the user if non valid we don't wanna hit the server */
        if(SessionManager.getSharedObject().user.RoleId > 0){
            PrivateMessage pvtMessage = new PrivateMessage();

            // lastMessageId is sent as text, and RequestReturned moves it forward whenever a
            // non-empty batch arrives.
            pvtMessage.getChangedMessages(new Long(messageManager.lastMessageId).toString());
        }
    }

    @Override
    public void shutdown(){

        super.shutdown();
        ServerManager.getSharedObject().listeners.remove(this);
    }

    @Override
    public void RequestFailed(ServerRequest request) {

        if (request.objectName == "PrivateMessage"){
        }
    }

    @Override
    public void RequestReturned(ServerRequest request) {

        if ( request.objectName == "User" && request.methodName == "getUser"){
            updateTime = new Date().getTime() + 1;
        }

        if ( request.objectName == "PrivateMessage" && request.methodName == "getChangedMessages"){
            final ArrayList<PrivateMessage> newMessages = (ArrayList<PrivateMessage>)request.result;

            // The loop runs over a copy, so duplicates can be removed from newMessages inside it
            // without a ConcurrentModificationException.
            ArrayList<PrivateMessage> newMessageCopy = new ArrayList<PrivateMessage>(newMessages);
            boolean showedNotification = false;
            for(final PrivateMessage newMessage : newMessageCopy){

                /** Check if it already exists */
                boolean alreadyExists = false;
                // A linear search by Id over every held message, so each batch costs held messages
                // times batch size comparisons.
                for (PrivateMessage existingMessage : messageManager.messages)
                    if (existingMessage.Id == newMessage.Id) {
                        alreadyExists = true;
                        break;
                    }

                if (alreadyExists) {
                    // Removing the duplicate from newMessages keeps it out of the count, the
                    // stored rows and the list added to messages.
                    newMessages.remove(newMessage);
                } else {

                    if (newMessage.IsRead == false){

                        // Only the first qualifying unread message in a batch produces a
                        // notification.
                        if (showedNotification == false) {

                            /** We need to resolve the name of the sender */
                            ArrayList<User> userFriends = FriendsManager.getSharedObject(context).friends;

                            String senderName = null;
                            boolean foundSender = false;

                            for (User friend : userFriends) {
                                if (friend.Id == newMessage.SenderUserId) {
                                    senderName = friend.UserName;
                                    foundSender = true;
                                    break;
                                }
                            }

                            // A sender missing from the friends list is skipped, and a later
                            // unread message in the same batch can still produce the notification.
                            if (foundSender == false){
                                continue;
                            }

                            long senderUserId;
                            // If the current user sent the message, the other party is the
                            // recipient; the chosen id is passed so the notification opens that
                            // conversation.
                            if (newMessage.SenderUserId == SessionManager.getSharedObject().user.Id)
                                senderUserId = newMessage.ReceipentUserId;
                            else
                                senderUserId = newMessage.SenderUserId;

                            // The string resource is found by name at runtime, so it must exist in
                            // the app package and accept one integer format argument.
                            int newMessagesString = context.getResources().getIdentifier("Message_Arrived", "string", context.getPackageName());
                            // The count is newMessages.size() at this moment, and entries after
                            // this one have not yet been checked for duplicates. For example, a
                            // batch of 3 whose last entry is already held shows 3.
                            String notificationTitle = String.format(context.getString(newMessagesString), newMessages.size());
                            String notificationText = senderName + ": " + newMessage.Message;

                      /* here we get a NotificationManager object from android passing in
                         the activity context */
                            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                      /* Constructor takes the resource Id of the icon, the ticker tetx and also
                       the timestamp that this notification is meant to represent */
                            Notification notification = new Notification(MessageManager.applicationIcon, notificationText, System.currentTimeMillis() + 1000);

                      /* Cancel the notification when the user selects it. */
                            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

                      /* the intent that should be opened to process this notification */
                            Intent notificationIntent = new Intent("com.lannora.MessageDetailViewController");
                            /** Pass in the object id. */
                            notificationIntent.putExtra("ObjectId", senderUserId);


                      /* create the PendingIntent. Flag indicates the operation to perform when the
                       intent is used */
                            PendingIntent contentIntent = PendingIntent.getActivity(context, 1,notificationIntent,Intent.FILL_IN_ACTION | PendingIntent.FLAG_UPDATE_CURRENT);

                      /* set the notification values for the collapsed notification displayed in
                       the status bar. notice the event message and the time at which it happened */
                            notification.setLatestEventInfo(context, notificationTitle, notificationText, contentIntent);

                            SettingsManager settings = SettingsManager.getSharedObject();
                            // load returns at once after its first successful run, so later
                            // batches read the preferences already in memory.
                            settings.load(context);

                            if (settings.audioOn)
                                notification.defaults |= Notification.DEFAULT_SOUND;
                            if (settings.vibrateOn)
                                notification.defaults |= Notification.DEFAULT_VIBRATE;

                            // A fixed tag and id 0 make each new notification replace the previous
                            // one instead of stacking.
                            mNotificationManager.notify("New Message", 0, notification);

                            showedNotification = true;
                        }

                    }
                }
            }



            /** Only do operations when we have something to report back. */
            if (newMessages.size() == 0)
                noObjectCount++;
            else {

                /** The newItems can only be used by the record from where it is newest.*/
                messageManager.lastMessageId = newMessages.get(0).Id;

                // Messages are added after the duplicate filter, so ids already in messages are
                // not added again.
                messageManager.messages.addAll(newMessages);

                /** Store in the database. */
                storeMessages(newMessages);

                /** Let's now send the messages, the new ones included, and let the listeners deal with it for the moment.*/
                if (showedNotification){
                    // Listeners hear of a batch only when a notification was shown; a batch of
                    // read messages or of unknown senders is stored without telling them.
                    // Activities are called on their UI thread with the shared messages list.
                    for (MessageManager.MessageListener listener: messageManager.listeners){

                        if (listener instanceof Activity){
                            final Activity activity = (Activity) listener;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    listener.MessageReturned(messageManager.messages);
                                }
                            });
                        } else {
                            listener.MessageReturned(messageManager.messages);
                        }
                    }
                }

            }

        }

    }

    /**
     * Synchronized so that two replies cannot interleave their transactions through this routine.
     * All inserts of a batch run in one transaction; a row rejected by a table constraint is
     * logged and skipped while the others still go in.
     */
    private synchronized void storeMessages(ArrayList<PrivateMessage> newMessages){

        SQLiteDatabase sqdb = databaseManager.getWritableDatabase();
        sqdb.beginTransaction();

        try {
            for (PrivateMessage message : newMessages){

                ContentValues contentValues = new ContentValues();

                contentValues.put("Id", message.Id);
                contentValues.put("SenderUserId", message.SenderUserId);
                contentValues.put("ReceipentUserId", message.ReceipentUserId);
                contentValues.put("Message", message.Message);
                // Booleans are stored as 1 or 0, and CreatedAt as milliseconds since the epoch.
                contentValues.put("DeletedBySender", message.DeletedBySender ? 1 : 0);
                contentValues.put("DeletedByReceipent", message.DeletedByReceipent ? 1 : 0);
                contentValues.put("IsRead", message.IsRead ? 1 : 0);
                contentValues.put("CreatedAt", message.CreatedAt.getTime());

                try {
                    sqdb.insertOrThrow("Messages", null, contentValues);
                } catch ( SQLiteConstraintException e) {
                    Log.e("Already "+"Messages", "true");
                }
            }

            sqdb.setTransactionSuccessful();

        } catch (SQLiteException exception) {
            // Any other SQLite failure leaves the transaction unmarked, so endTransaction rolls
            // back every insert of the batch.
            exception.printStackTrace();

        } finally {
            sqdb.endTransaction();

        }
    }

    @Override
    public void RequestLoading() {
    }
}
