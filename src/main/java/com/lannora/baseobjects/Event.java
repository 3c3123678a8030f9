/*
 * Event record with start and end times; getEvents sends an Event/getEvents request with no
 * parameters.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Date;

public class Event extends XMLObject {
	public String Title;
	public String Description;
	public Date StartDateTime;
	public Date EndDateTime;

	public void getEvents() {
		XMLRequest request = new XMLRequest(this, "Event", "getEvents");
		request.Send();
	}
}
