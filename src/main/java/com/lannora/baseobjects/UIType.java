/*
 * Static lookup of the ViewController key in TypeManager's "UIType" category, made anew on every
 * call.
 */
package com.lannora.baseobjects;

import android.content.Context;

import com.lannora.businesslogic.managers.TypeManager;

/** Keys of the "UIType" types; -1 while TypeManager does not know them. */
public class UIType {
	public static long getViewControllerValue(Context context) {
		return TypeManager.getSharedObject(context).getTypeValue("UIType", "ViewController");
	}
}
