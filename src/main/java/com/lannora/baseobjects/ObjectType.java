/*
 * Static lookups of ObjectType keys. Each method asks TypeManager's shared object anew for the
 * category "ObjectType" and one name, so no value is kept here.
 */
package com.lannora.baseobjects;

import android.content.Context;

import com.lannora.businesslogic.managers.TypeManager;

/** Keys of the "ObjectType" types; -1 while TypeManager does not know them. */
public class ObjectType {
	public static long getUserValue(Context context) {
		return TypeManager.getSharedObject(context).getTypeValue("ObjectType", "User");
	}

	public static long getActivityValue(Context context) {
		return TypeManager.getSharedObject(context).getTypeValue("ObjectType", "Activity");
	}

	public static long getWaterPassageValue(Context context) {
		return TypeManager.getSharedObject(context).getTypeValue("ObjectType", "WaterPassage");
	}
}
