/*
 * Point of interest record that also carries its actions. getPOIsGroupedNearby asks for the points
 * around a place, which the server groups, and the two bookmark methods create or remove a
 * bookmark for one point, identified by id.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

/** A point of interest, or a group of them (GroupCount above 1). */
public class POI extends XMLObject {
	public String Title;
	public String Description;
	public double Lat;
	public double Lon;
	public long POICategoryId;
	public long UserId;
	public int GroupCount;
	public int CategoryCount;
	public long GroupRadiusInMeters;
	public double DistanceInMeters;
	public long LannoraImageIdMarkerIcon;
	public boolean IsBookmarked;
	public ActionEventList ActionEventList;

	/**
	 * All three values go out as strings, with longitude passed before latitude, unlike the
	 * Lat/Lon field order; the caller formats the numbers.
	 */
	public void getPOIsGroupedNearby(String longitude, String latitude, String radius) {
		XMLRequest request = new XMLRequest(this, "POI", "getPOIsGroupedNearby");
		request.params.put("Longitude", longitude);
		request.params.put("Latitude", latitude);
		request.params.put("Radius", radius);
		request.Send();
	}

	public void createBookmark(String poiId) {
		XMLRequest request = new XMLRequest(this, "POI", "createBookmark");
		request.params.put("POIId", poiId);
		request.Send();
	}

	public void removeBookmark(String poiId) {
		XMLRequest request = new XMLRequest(this, "POI", "removeBookmark");
		request.params.put("POIId", poiId);
		request.Send();
	}
}
