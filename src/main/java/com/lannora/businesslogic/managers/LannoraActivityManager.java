/*
 * Lazily creates one process-wide LannoraActivityManager whose public activities set any caller
 * can read or fill; getSharedObject ignores its Context argument.
 */
package com.lannora.businesslogic.managers;

import android.content.Context;

import com.lannora.baseobjects.Activity;

import java.util.HashSet;

/**
 * Keeps the activities of the last getActivities answer for the screens that look them up.
 */
public class LannoraActivityManager {
	private static LannoraActivityManager _instance;

	public final HashSet<Activity> activities = new HashSet<Activity>();

	/**
	 * Synchronized, so concurrent first calls still share one instance.
	 */
	public static synchronized LannoraActivityManager getSharedObject(Context aContext) {
		if (_instance == null)
			_instance = new LannoraActivityManager();
		return _instance;
	}
}
