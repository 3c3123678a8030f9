/*
 * Plain record of one location fix, with its coordinates, accuracy and speed, tied to its TrackLog
 * by TrackLogId.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;

/** One location fix of a track log. */
public class Log extends XMLObject {
	public long TrackLogId;
	public double Lat;
	public double Lon;
	public double HorizontalAccuracy;
	public double Speed;
	public double DistancePreviousLog;
}
