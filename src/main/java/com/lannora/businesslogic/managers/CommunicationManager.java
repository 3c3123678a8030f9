/*
 * Collects Log entries pushed by LocationManager into a shared collection and hands them to
 * LogDataCom as a bundle on each run of a CommunicationRoutine registered with LannoraService.
 * startUpdating registers the routine at most once, and its startup and shutdown attach and detach
 * the shared manager as a LocationManager listener. LocationReturned and the routine's run meet
 * only through the logs collection.
 */
package com.lannora.businesslogic.managers;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lannora.baseobjects.Log;
import com.lannora.baseobjects.LogDataCom;
import com.lannora.businesslogic.LannoraService;
import com.lannora.businesslogic.base.LannoraRoutine;
import com.lannora.businesslogic.base.XMLObject;

import java.util.Collection;
import java.util.Vector;

/**
 * Gathers Log entries from LocationManager and forwards them in bundles while its routine is
 * registered with LannoraService.
 */
public class CommunicationManager implements LocationManager.LocationListener {
	private static CommunicationManager _instance;
	/**
	 * Lazily creates the single instance without synchronization, so the first call should happen
	 * before several threads use it.
	 */
	public static CommunicationManager getSharedObject(){
		if(_instance == null){
			_instance = new CommunicationManager();
		}
		return _instance;
	}
	
	/**
	 * A Vector, so adds from the location callback and the routine's size, bundle and clear calls
	 * are each synchronized on their own.
	 */
	public final Collection<XMLObject> logs = new Vector<XMLObject>();
	
	public static boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Null when the service is missing or there is no active network; both cases count as
	    // offline.
	    return cm != null && cm.getActiveNetworkInfo() != null &&
	    		cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	private CommunicationRoutine updateRoutine;
	/**
	 * The null check keeps a second call from registering a second routine; stopUpdating resets it
	 * so a later start registers a fresh one.
	 */
	public void startUpdating(){
		if(updateRoutine == null){
			updateRoutine = new CommunicationRoutine();
			LannoraService.addRoutine(updateRoutine);
		}
	}
	public void stopUpdating(){
		if(updateRoutine != null){
			LannoraService.removeRoutine(updateRoutine);
			updateRoutine = null;
		}
	}
	
	@Override
	public void LocationReturned(Log log) {
		logs.add(log);
	}
	
	
	
	private static class CommunicationRoutine extends LannoraRoutine implements Runnable {
		/**
		 * Uses the shared manager, so the routine reads the same logs that LocationReturned fills.
		 */
		private CommunicationManager communicationManager = CommunicationManager.getSharedObject();
		
		@Override
		public void run() {
			super.run();
			if (communicationManager.logs.size()>0) {
				System.out.println("SENDING LOGS");
				LogDataCom request = new LogDataCom();
				request.storeLogBundle(communicationManager.logs);
				// Emptying after the bundle is stored keeps the next run from sending the same
				// entries again.
				communicationManager.logs.clear();
			}
		}
		
		@Override
		public void startup() {
			super.startup();
			// Listening starts only once the routine has started, so locations reported before
			// that are not collected.
			LocationManager.getSharedObject(context).listeners.add(communicationManager);
		}
		
		@Override
		public void shutdown() {
			super.shutdown();
			LocationManager.getSharedObject(context).listeners.remove(communicationManager);
		}
	}
	
	
}
