/*
 * Plain data record with no behaviour: ActionEventListId links it to the list that groups it,
 * ActionTypeId holds one of the keys ActionType looks up, and both trigger distances are whole
 * meters.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.XMLObject;

/** One action of a POI or menu option; stored in the ActionEvent table. */
public class ActionEvent extends XMLObject {
	public long ActionEventListId;
	public long UITypeId;
	public long UIControlId;
	public long ObjectTypeId;
	public String ObjectTypeName;
	public long ObjectId;
	public long ActionTypeId;
	public int TriggerDistanceOnInMeters;
	public int TriggerDistanceOffinMeters;
	public boolean OnInnerTouchUp;
	public String URL;
}
