/*
 * Application settings record that getSettingsForApplication fills from the server. ServerRequest
 * reads ServerAddress from SettingsManager's shared object as the url of every new request, and
 * IntervalSendLogFileInSeconds is counted in seconds.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

/** The settings the server hands the app; SettingsManager extends it. */
public class LannoraNxt2meSettings extends XMLObject {
	public String ServerAddress;
	public String ImageRepository;
	public int IntervalSendLogFileInSeconds;
	public long TrackLogTypeId;
	public String TrackLogTag;
	public String TrackLogDescription;
	public long UnitTypeId;
	public double MinimumDistanceBeforeSendingLog;
	public String TermsOfUseUrl;

	public void getSettingsForApplication() {
		XMLRequest request = new XMLRequest(this, "FloqrNxt2meSettings", "getSettingsForApplication");
		request.Send();
	}
}
