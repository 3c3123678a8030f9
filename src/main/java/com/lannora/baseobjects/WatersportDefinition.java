/*
 * Watersport term with a title and a description; getWaterDefinitions calls the server method
 * getWatersportTerms.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class WatersportDefinition extends XMLObject {
	public String Title;
	public String Description;

	public void getWaterDefinitions() {
		XMLRequest request = new XMLRequest(this, "WatersportDefinition", "getWatersportTerms");
		request.Send();
	}
}
