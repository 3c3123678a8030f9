/*
 * Requests about the user's social network links. Each method builds a SocialNetwork request with
 * this object as its object and only string parameters, so nothing on the instance changes before
 * it is sent.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

/** A social network of the user, or one of its contacts (getSocialNetworkFriends). */
public class SocialNetwork extends XMLObject {
	public long SocialNetworkId;
	public long UserId;
	public String SocialNetworkUsername;

	public void getActiveSocialNetworks() {
		XMLRequest request = new XMLRequest(this, "SocialNetwork", "getActiveSocialNetworks");
		request.Send();
	}

	/**
	 * Keyed by the network's id, as are inviteSocialNetworkUser, saveSocialNetwork and
	 * deleteSocialNetwork.
	 */
	public void getSocialNetworkFriends(String socialNetworkId) {
		XMLRequest request = new XMLRequest(this, "SocialNetwork", "getSocialNetworkFriends");
		request.params.put("SocialNetworkId", socialNetworkId);
		request.Send();
	}

	/**
	 * userId names the user to invite, and socialNetworkId names the network the invitation goes
	 * through.
	 */
	public void inviteSocialNetworkUser(String userId, String socialNetworkId) {
		XMLRequest request = new XMLRequest(this, "SocialNetwork", "inviteSocialNetworkUser");
		request.params.put("UserId", userId);
		request.params.put("SocialNetworkId", socialNetworkId);
		request.Send();
	}

	/**
	 * Token and Secret go out as ordinary string parameters next to the network id; they are not
	 * kept in any field of this object.
	 */
	public void saveSocialNetwork(String token, String secret, String socialNetworkId) {
		XMLRequest request = new XMLRequest(this, "SocialNetwork", "saveSocialNetwork");
		request.params.put("Token", token);
		request.params.put("Secret", secret);
		request.params.put("SocialNetworkId", socialNetworkId);
		request.Send();
	}

	public void deleteSocialNetwork(String socialNetworkId) {
		XMLRequest request = new XMLRequest(this, "SocialNetwork", "deleteSocialNetwork");
		request.params.put("SocialNetworkId", socialNetworkId);
		request.Send();
	}
}
