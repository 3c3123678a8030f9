/*
 * Four activity requests that differ only in their method name, all built by send with ActivityId
 * as their one parameter.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

/** The user's choice of an activity: shown on the map, and in the ticker. */
public class UserActivity extends XMLObject {
	/**
	 * Shared by the four public methods so each request has the same shape; adding another request
	 * needs only a new method name.
	 */
	private void send(String method, String activityId) {
		XMLRequest request = new XMLRequest(this, "UserActivity", method);
		request.params.put("ActivityId", activityId);
		request.Send();
	}

	public void setUserActivity(String activityId) {
		send("setUserActivity", activityId);
	}

	public void deleteUserActivity(String activityId) {
		send("deleteUserActivity", activityId);
	}

	public void setTickerActivity(String activityId) {
		send("setTickerActivity", activityId);
	}

	public void deleteTickerActivity(String activityId) {
		send("deleteTickerActivity", activityId);
	}
}
