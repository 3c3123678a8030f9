/*
 * Type value record; getAggregatedObjectTypes sends an AggregatedObjectType request with no
 * parameters and passes this object as the request's object.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

/** A type value; its fields are the columns of the AggregatedObjectType table. */
public class AggregatedObjectType extends XMLObject {
	public String Value;
	public String ObjectName;
	public long Key;

	public void getAggregatedObjectTypes() {
		XMLRequest request = new XMLRequest(this, "AggregatedObjectType", "getAggregatedObjectTypes");
		request.Send();
	}
}
