/*
 * Private message between two users, with a separate deletion flag for each side.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.ArrayList;

public class PrivateMessage extends XMLObject {
	public long SenderUserId;
	public long ReceipentUserId;
	public String Message;
	public boolean DeletedBySender;
	public boolean DeletedByReceipent;
	public boolean IsRead;

	/**
	 * Sends the id of the last message the caller holds as LastMessageId.
	 */
	public void getChangedMessages(String lastMessageId) {
		XMLRequest request = new XMLRequest(this, "PrivateMessage", "getChangedMessages");
		request.params.put("LastMessageId", lastMessageId);
		request.Send();
	}

	/**
	 * Puts the message objects themselves into the request, not their ids.
	 */
	public void saveMessages(ArrayList<PrivateMessage> messages) {
		XMLRequest request = new XMLRequest(this, "PrivateMessage", "saveMessages");
		request.objects.addAll(messages);
		request.Send();
	}

	/**
	 * Takes a user id, not a message id, sent as UserId.
	 */
	public void deleteMessages(String userId) {
		XMLRequest request = new XMLRequest(this, "PrivateMessage", "deleteMessages");
		request.params.put("UserId", userId);
		request.Send();
	}
}
