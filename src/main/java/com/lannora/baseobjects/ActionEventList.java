/*
 * Groups ActionEvent records in one list, which MenuOption and POI each carry.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;

import java.util.ArrayList;

public class ActionEventList extends XMLObject {
	public ArrayList<ActionEvent> ActionEvents;
}
