/*
 * Track log header that Log fixes point to through TrackLogId; createTrackLogs sends a batch of
 * whole TrackLog objects in one request.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.ArrayList;

public class TrackLog extends XMLObject {
	public long UserId;
	public long LogTypeId;
	public String LogTag;
	public String Description;
	public long UnitTypeId;

	public void createTrackLogs(ArrayList<TrackLog> trackLogs) {
		XMLRequest request = new XMLRequest(this, "TrackLog", "createTrackLogs");
		request.objects.addAll(trackLogs);
		request.Send();
	}
}
