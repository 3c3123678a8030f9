/*
 * Uploads collected Log records in one LogDataCom/storeLogBundle request; the class holds no data
 * and serves only as the request's object.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

import java.util.Collection;

public class LogDataCom extends XMLObject {
	/** The logs are copied into the request at once, so the caller may clear its collection. */
	public void storeLogBundle(Collection<XMLObject> logs) {
		XMLRequest request = new XMLRequest(this, "LogDataCom", "storeLogBundle");
		request.objects.addAll(logs);
		request.Send();
	}
}
