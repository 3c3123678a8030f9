/*
 * Node in the POI category tree; getPOICategories asks for the children of one parent id, and
 * ChildCount says how many categories lie below a node.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class POICategory extends XMLObject {
	public String Title;
	public long ParentPOICategoryId;
	public int ChildCount;
	public boolean IsSelected;
	public long LannoraImageIdMenuIcon;

	public void getPOICategories(String parentId) {
		XMLRequest request = new XMLRequest(this, "POICategory", "getPOICategories");
		request.params.put("ParentPOICategoryId", parentId);
		request.Send();
	}
}
