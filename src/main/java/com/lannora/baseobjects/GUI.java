/*
 * Holds HTML the server renders. getHTML sends the page name and the object it is for, as id and
 * type id, all as string parameters.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class GUI extends XMLObject {
	public String HTML;

	public void getHTML(String name, String objectId, String objectTypeId) {
		XMLRequest request = new XMLRequest(this, "GUI", "getHTML");
		request.params.put("Name", name);
		request.params.put("ObjectId", objectId);
		request.params.put("ObjectTypeId", objectTypeId);
		request.Send();
	}
}
