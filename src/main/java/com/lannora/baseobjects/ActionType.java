/*
 * Static lookups of ActionType keys. Each method asks TypeManager's shared object afresh for the
 * value stored under the category "ActionType" and one name. Nothing is cached here, so the answer
 * can change once TypeManager learns its types.
 */
package com.lannora.baseobjects;

import android.content.Context;

import com.lannora.businesslogic.managers.TypeManager;

/** Keys of the "ActionType" types; -1 while TypeManager does not know them. */
public class ActionType {
	public static long getDisplayBannerValue(Context context) {
		return TypeManager.getSharedObject(context).getTypeValue("ActionType", "DisplayBanner");
	}

	public static long getExecuteMethodValue(Context context) {
		return TypeManager.getSharedObject(context).getTypeValue("ActionType", "ExecuteMethod");
	}

	public static long getOpenObjectsInAppBrowserValue(Context context) {
		return TypeManager.getSharedObject(context).getTypeValue("ActionType", "OpenObjectsInAppBrowser");
	}

	public static long getOpenURLInAppBrowserValue(Context context) {
		return TypeManager.getSharedObject(context).getTypeValue("ActionType", "OpenURLInAppBrowser");
	}
}
