/*
 * Lazily creates one process-wide ServerManager whose public listeners set any caller may add to
 * or remove from.
 */
package com.lannora.businesslogic.managers;

import com.lannora.businesslogic.base.ServerListener;

import java.util.HashSet;

/**
 * Holds the listeners that ServerRequest.Send() tells about every request.
 */
public class ServerManager {
	private static ServerManager _instance;

	public final HashSet<ServerListener> listeners = new HashSet<ServerListener>();

	/**
	 * Synchronized, so concurrent first calls share a single instance.
	 */
	public static synchronized ServerManager getSharedObject() {
		if (_instance == null)
			_instance = new ServerManager();
		return _instance;
	}
}
