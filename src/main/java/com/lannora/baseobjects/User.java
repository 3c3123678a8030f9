/*
 * User record plus every user request: the session user, friend lists and searches, account
 * changes and friend invitations. Each method builds a User request with this object as its
 * object. The list methods send whole User objects, and the others send one string parameter named
 * after their argument.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.ArrayList;

/** A user: the session user (getUser), a friend, or a search result. */
public class User extends XMLObject {
	public String UserName;
	public String Email;
	public String Password;
	public int RoleId;
	public int StateId;
	public long LanguageId;
	public double Lat;
	public double Lon;
	public long LannoraImageObjectId;
	public boolean IsBlocked;
	public boolean InvitationSent;
	public boolean IsOwner;
	public boolean IsAccepted;
	public boolean PubliclyFindable;

	/** The credentials travel in the request envelope. */
	public void getUser() {
		XMLRequest request = new XMLRequest(this, "User", "getUser");
		request.Send();
	}

	public void getFriends() {
		XMLRequest request = new XMLRequest(this, "User", "getFriends");
		request.Send();
	}

	/**
	 * The name goes out unchanged as Name; any matching is left to the server.
	 */
	public void getUsersByName(String name) {
		XMLRequest request = new XMLRequest(this, "User", "getUsersByName");
		request.params.put("Name", name);
		request.Send();
	}

	/**
	 * joinUser and updateUser put the listed users themselves into the request, not their ids; an
	 * empty list still sends the request.
	 */
	public void joinUser(ArrayList<User> users) {
		XMLRequest request = new XMLRequest(this, "User", "joinUser");
		request.objects.addAll(users);
		request.Send();
	}

	public void updateUser(ArrayList<User> users) {
		XMLRequest request = new XMLRequest(this, "User", "updateUser");
		request.objects.addAll(users);
		request.Send();
	}

	/**
	 * forgotPassword and inviteFriendByEmail both send an Email parameter; only the method name
	 * tells them apart.
	 */
	public void forgotPassword(String email) {
		XMLRequest request = new XMLRequest(this, "User", "forgotPassword");
		request.params.put("Email", email);
		request.Send();
	}

	public void inviteFriendByEmail(String email) {
		XMLRequest request = new XMLRequest(this, "User", "inviteFriendByEmail");
		request.params.put("Email", email);
		request.Send();
	}

	public void savePhoto(String photo) {
		XMLRequest request = new XMLRequest(this, "User", "savePhoto");
		request.params.put("Photo", photo);
		request.Send();
	}

	/**
	 * inviteFriend through deleteFriend all take the other user's id as UserId; only the method
	 * name sent decides which change is made.
	 */
	public void inviteFriend(String userId) {
		XMLRequest request = new XMLRequest(this, "User", "inviteFriend");
		request.params.put("UserId", userId);
		request.Send();
	}

	public void withdrawInvitation(String userId) {
		XMLRequest request = new XMLRequest(this, "User", "withdrawInvitation");
		request.params.put("UserId", userId);
		request.Send();
	}

	public void blockFriend(String userId) {
		XMLRequest request = new XMLRequest(this, "User", "blockFriend");
		request.params.put("UserId", userId);
		request.Send();
	}

	public void unblockFriend(String userId) {
		XMLRequest request = new XMLRequest(this, "User", "unblockFriend");
		request.params.put("UserId", userId);
		request.Send();
	}

	public void deleteFriend(String userId) {
		XMLRequest request = new XMLRequest(this, "User", "deleteFriend");
		request.params.put("UserId", userId);
		request.Send();
	}
}
