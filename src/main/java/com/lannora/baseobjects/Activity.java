/*
 * Activity record; getActivities sends an Activity/getActivities request with no parameters and
 * passes this object as the request's object.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class Activity extends XMLObject {
	public String Title;
	public String Description;
	public long LannoraImageIdMenuIcon;
	public long LannoraImageObjectIdActivityLogo;
	public boolean IsSelected;
	public boolean DisplayInTicker;

	public void getActivities() {
		XMLRequest request = new XMLRequest(this, "Activity", "getActivities");
		request.Send();
	}
}
