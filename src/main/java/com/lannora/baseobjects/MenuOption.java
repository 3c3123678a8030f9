/*
 * Menu tree node: ParentMenuOptionId links it to its parent, and ChildCount says how many options
 * lie below it.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.base.XMLRequest;

public class MenuOption extends XMLObject {
	public String Title;
	public int ChildCount;
	public long ParentMenuOptionId;
	public long ActionEventListId;
	public ActionEventList ActionEventList;

	public void getMenuOptions() {
		XMLRequest request = new XMLRequest(this, "MenuOption", "getMenuOptions");
		request.Send();
	}

	/**
	 * This overload asks for the children of one parent; the overload without an argument sends no
	 * ParentMenuOptionId at all.
	 */
	public void getMenuOptions(String parentId) {
		XMLRequest request = new XMLRequest(this, "MenuOption", "getMenuOptions");
		request.params.put("ParentMenuOptionId", parentId);
		request.Send();
	}
}
