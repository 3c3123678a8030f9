/*
 * Keeps one shared record of the device's position and compass heading and passes changes to
 * registered listeners. The first call fixes the Context, and the last known fix (or a fixed
 * fallback point) seeds lastLocation. startUpdating asks the server to create a track log and adds
 * a LocationRoutine to LannoraService; that routine asks the system for GPS fixes and reports
 * qualifying ones only after RequestReturned has stored the new track log's id. A failed creation
 * request stops updating. startSensor separately feeds orientation readings into onSensorChanged.
 */
package com.lannora.businesslogic.managers;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;

import com.lannora.baseobjects.Log;
import com.lannora.baseobjects.TrackLog;
import com.lannora.businesslogic.LannoraService;
import com.lannora.businesslogic.base.LannoraRoutine;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.osmdroid.util.LocationUtils;

public class LocationManager implements SensorEventListener,ServerListener {

	/**
	 * Time of the last reported fix in whole seconds since the epoch, so it can be compared with
	 * timeNow in onLocationChanged; 0 until the first report.
	 */
	public long lastTime;
	Context context;
	/**
	 * Changes only when a fix is reported, so distance checks measure from the last reported
	 * position, not from the last fix received.
	 */
	public Location lastLocation;
	/**
	 * Last reported compass heading in whole degrees, truncated from the sensor value.
	 */
	int heading;
	
	//Reporting functionality
	public final HashSet<LocationListener> listeners = new HashSet<LocationListener>();
	public final HashSet<CustomSensorListener> sensorlisteners = new HashSet<CustomSensorListener>();
	
	//Singleton member variables
	private static LocationManager _instance;
	/**
	 * Non-null exactly while updating; startUpdating and stopUpdating use it as the guard against
	 * adding or removing the routine twice.
	 */
	private LocationRoutine updateRoutine;
	
	//Sensor
	private SensorManager sensorManager;
	
	//track log
	private long trackLogId = Long.MIN_VALUE;
	
	//update settings
	// Default settings
	private int minimumDistance = 15;							//15 meters
	/**
	 * Milliseconds; passed with minimumDistance to requestLocationUpdates.
	 */
	private int minimumInterval = 1000 * 60; 					//1 minutes
	
	/**
	 * Private so instances come only from getSharedObject.
	 */
	private LocationManager(Context aContext){
    	context = aContext;

    	sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
   
    	//ask last known position;
    	android.location.LocationManager deviceManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	lastLocation = LocationUtils.getLastKnownLocation(deviceManager);
    	
    	// With no last known fix, a Location with an empty provider and fixed coordinates is used,
    	// so lastLocation is never null afterwards.
    	if (lastLocation == null){
    		lastLocation = new Location("");
    		lastLocation.setLatitude(53.212925);
    		lastLocation.setLongitude(5.809479);
    	}
    	
    	System.out.println(  "LAST LOCATION : " + lastLocation.getLatitude() + "," + lastLocation.getLongitude());
 	}
	
	/**
	 * Creates the instance lazily; later calls return it and ignore their context argument.
	 */
	public static LocationManager getSharedObject(Context context){
		if (_instance == null){
			_instance = new LocationManager(context);
		}
		return _instance;
	}
	
	/**
	 * Does nothing while a routine exists. It registers as a server listener before sending the
	 * request, so the createTrackLogs reply reaches RequestReturned or RequestFailed.
	 */
	public void startUpdating(){
		if (updateRoutine == null){
			ServerManager.getSharedObject().listeners.add(this);
									
			TrackLog newTrackLog = new TrackLog();
			
			if (SessionManager.getSharedObject().user != null){
				newTrackLog.UserId = SessionManager.getSharedObject().user.Id;
			}
			
			newTrackLog.LogTypeId = SettingsManager.getSharedObject().TrackLogTypeId;
			newTrackLog.LogTag = SettingsManager.getSharedObject().TrackLogTag;
			newTrackLog.Description = SettingsManager.getSharedObject().TrackLogDescription;
			newTrackLog.UnitTypeId = SettingsManager.getSharedObject().UnitTypeId;
			newTrackLog.CreatedBy = "LannoraLocationManager";
		
			ArrayList<TrackLog> newTrackLogs = new ArrayList<TrackLog>();
			newTrackLogs.add(newTrackLog);
			
			// The server reply arrives later; until then trackLogId stays Long.MIN_VALUE and fixes
			// are ignored.
			newTrackLog.createTrackLogs(newTrackLogs);
			
			
	    	updateRoutine = new LocationRoutine();
			LannoraService.addRoutine(updateRoutine);
		}
	}
	
	public void stopUpdating(){
		if (updateRoutine != null){
			LannoraService.removeRoutine(updateRoutine);
			updateRoutine = null;
		}
	}
	
	/**
	 * If the device has no orientation sensor, nothing is registered and listeners never receive a
	 * heading.
	 */
	public void startSensor(){
		Sensor compass = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		if (compass != null) {
			sensorManager.registerListener(this,compass,SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	public void stopSensor(){
		sensorManager.unregisterListener(this);
	}
	
	/**
	 * A running routine is removed from the system location service and registered again, so the
	 * new distance and interval take effect.
	 */
	public void setAccuracy(int aMinimumDistance,int aMinimumInterval){
		minimumDistance = aMinimumDistance;
		minimumInterval = aMinimumInterval;
		
		if (updateRoutine != null){
			//Make sure our service recognizes this (if it is started ofcourse)
			updateRoutine.stopGPSUpdates();
			updateRoutine.startGPSUpdates();
		}
	}
	
	public float getMinimumDistance() {
		return minimumDistance;
	}
	
	public long getTrackLogId(){
		return trackLogId;
	}

	public long getMinimumInterval() {
		return minimumInterval;
	}
	
	/**
	 * Has no fields set by its constructor; locationManager and deviceManager are filled only in
	 * startup, and only when context is non-null.
	 */
	static class LocationRoutine extends LannoraRoutine implements android.location.LocationListener {

		//Reporting
		private LocationManager locationManager;
		
		//Data
		private android.location.LocationManager deviceManager;
		
		private LocationRoutine() {
			
		}
		
		public void onLocationChanged(final Location location) {
			if (locationManager.trackLogId != Long.MIN_VALUE){
		
				final Log log = new Log();

				if (locationManager.lastLocation != null){
					// Distance in metres from the last reported location to the new fix.
					log.DistancePreviousLog = location.distanceTo(locationManager.lastLocation);
				}
						
				long timeNow = Calendar.getInstance().getTimeInMillis() / 1000;
				
				// A fix is reported only when it lies further than the configured minimum from the
				// last reported one and at least a second has passed: with lastTime 100, a fix at
				// second 100 is dropped and one at second 101 passes.
				if (log.DistancePreviousLog > SettingsManager.getSharedObject().MinimumDistanceBeforeSendingLog && locationManager.lastTime + 1 <= timeNow){
					log.TrackLogId = locationManager.trackLogId;
				    log.Lat = location.getLatitude();
				    log.Lon = location.getLongitude();
					
				    log.HorizontalAccuracy = location.getAccuracy();
				    log.Speed = location.getSpeed();
				    
					// Updated before listeners run, so they see the new position in lastLocation.
					locationManager.lastLocation = location;
					locationManager.lastTime = timeNow;

					// Activity listeners get the call queued on their UI thread; others run on the
					// thread delivering the fix.
					for (final LocationListener listener : locationManager.listeners) {
						if (listener instanceof Activity) {
							((Activity) listener).runOnUiThread(new Runnable() {
								public void run() {
									listener.LocationReturned(log);
								}
							});
						} else {
							listener.LocationReturned(log);
						}
					}
				}
			}
		}
 
		public void onProviderDisabled(String provider) {
			System.out.println("GPS PROVIDER TURNED OFF");
		}
 
		public void onProviderEnabled(String provider) {
		}
 
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		
		public void startup() {
			super.startup();

			if (this.context != null) {
				this.locationManager = LocationManager.getSharedObject(this.context);
				this.deviceManager = (android.location.LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
				startGPSUpdates();
			}
		}
		
		public void shutdown() {
			super.shutdown();
			
			stopGPSUpdates();
		}
		
		/**
		 * Uses this manager's current interval and distance; the null check covers a startup that
		 * had no context.
		 */
		public void startGPSUpdates(){
			if (deviceManager != null){
				deviceManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, locationManager.getMinimumInterval(), locationManager.getMinimumDistance(), this);
			}
		}
		
		public void stopGPSUpdates(){
			if (deviceManager != null){
				deviceManager.removeUpdates(this);
			}
		}
	}
	
	/**
	 * Same dispatch as location reports: Activities on their UI thread, others directly.
	 */
	public void notifyListeners() {
		for (final CustomSensorListener listener : sensorlisteners) {
			if (listener instanceof Activity) {
				((Activity) listener).runOnUiThread(new Runnable() {
					public void run() {
						listener.SensorReturned(heading);
					}
				});
			} else {
				listener.SensorReturned(heading);
			}
		}	
	}
	
	/**
	 * Only the createTrackLogs reply is handled; the first returned track log's Id becomes
	 * trackLogId, and an empty list leaves it unset.
	 */
	public void RequestReturned(ServerRequest r) {
		if (r.objectName == "TrackLog" && r.methodName == "createTrackLogs"){
			ArrayList<TrackLog> results = (ArrayList<TrackLog>) r.result;
			
			if (results.size() > 0){
				trackLogId = results.get(0).Id;	
			}
			
			// Unregisters after the one expected reply, so later server traffic no longer reaches
			// this manager.
			ServerManager.getSharedObject().listeners.remove(this);
		}
	}
	
	public void RequestFailed(ServerRequest r) {
		if (r.objectName == "TrackLog" && r.methodName == "createTrackLogs"){
			stopUpdating();
			ServerManager.getSharedObject().listeners.remove(this);
		}
	}
	
	public void RequestLoading() {}
	
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	/**
	 * Uses only values[0] as the heading. Listeners hear only changes larger than 5 degrees: with
	 * heading 100, a reading of 104.9 is ignored, while 105.5 sets heading to 105 and notifies.
	 */
	public void onSensorChanged(SensorEvent event) {
		 float tempHeading = event.values[0];
		 
		 if (tempHeading - 5 > heading || tempHeading + 5 < heading){
			 heading = (int) tempHeading;
			 notifyListeners();
		 }
	}
	
	public interface CustomSensorListener {
		public void SensorReturned(int heading);
	}
	
	public interface LocationListener {
		public void LocationReturned(Log log);
	}
}
