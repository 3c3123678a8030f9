/*
 * Adds or removes one POI category from the user's selection; both requests carry the category id
 * as POICategoryId, and the object holds no fields.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

/** The user's selection of a POI category for the map. */
public class UserPOICategory extends XMLObject {
	public void setUserPOICategory(String poiCategoryId) {
		XMLRequest request = new XMLRequest(this, "UserPOICategory", "setUserPOICategory");
		request.params.put("POICategoryId", poiCategoryId);
		request.Send();
	}

	public void deleteUserPOICategory(String poiCategoryId) {
		XMLRequest request = new XMLRequest(this, "UserPOICategory", "deleteUserPOICategory");
		request.params.put("POICategoryId", poiCategoryId);
		request.Send();
	}
}
