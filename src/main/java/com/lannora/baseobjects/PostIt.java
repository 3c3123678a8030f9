/*
 * Short message left at a place, together with its author.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class PostIt extends XMLObject {
	public String Message;
	public User User;

	/**
	 * Sends the server method savePostIt, not createPostIt, and passes latitude before longitude,
	 * unlike POI.getPOIsGroupedNearby.
	 */
	public void createPostIt(String message, String latitude, String longitude) {
		XMLRequest request = new XMLRequest(this, "PostIt", "savePostIt");
		request.params.put("Message", message);
		request.params.put("Latitude", latitude);
		request.params.put("Longitude", longitude);
		request.Send();
	}

	public void getPostIt(String postItId) {
		XMLRequest request = new XMLRequest(this, "PostIt", "getPostIt");
		request.params.put("PostItId", postItId);
		request.Send();
	}
}
