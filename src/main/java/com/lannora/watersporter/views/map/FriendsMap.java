/*
 * Map view that shows points of interest, friends and the user's own position on an osmdroid map,
 * and keeps them in step with the server and the location sensor. Scrolling and zooming, reported
 * after a one-second pause, call updateMap when the view has drifted far enough. updateMap records
 * the centre and zoom, derives a search radius from the screen width and asks the server for
 * grouped POIs. The answer arrives in RequestReturned, which refills the pois list and rebuilds
 * the marker overlay. Location fixes move the own-position overlay and, in follow mode, the map
 * centre, while compass readings rotate the map. The pois list is shared across callbacks and
 * guarded by synchronizing on it, and repaints are handed to the UI thread through run.
 */
package com.lannora.watersporter.views.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.lannora.baseobjects.ActionEvent;
import com.lannora.baseobjects.LannoraImageObject;
import com.lannora.baseobjects.Log;
import com.lannora.baseobjects.ObjectType;
import com.lannora.baseobjects.POI;
import com.lannora.baseobjects.POICategory;
import com.lannora.baseobjects.UIType;
import com.lannora.businesslogic.base.Helper;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.LocationManager;
import com.lannora.businesslogic.managers.POIManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.watersporter.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

public class FriendsMap extends MapView implements 
		ServerListener, 
		LocationManager.LocationListener, 
		MapListener, 
		LocationManager.CustomSensorListener, 
		ItemizedIconOverlay.OnItemGestureListener<OverlayItem>, 
		Runnable, 
		LannoraImageManager.ImageListener 
{
	/**
	 * Holds the most recently constructed map so other screens, such as the post-it activity, can
	 * ask it to refresh.
	 */
	private static FriendsMap _instance;
	private MapController mapController = null;

	private ArrayList<POI> pois = new ArrayList<POI>();
	/**
	 * Centre and zoom of the last server request; onScroll and onZoom compare the current view
	 * against them to decide whether to fetch again.
	 */
	private Location lastLocation;
	private int lastZoomLevel;
	/**
	 * Search radius in metres sent with the last request, derived in updateMap.
	 */
	public float radius;
	private Collection<Long> visiblePOICategories = new Vector<Long>();
	/**
	 * lockOnLocation makes each location fix recentre the map, and gestureMovement tells user
	 * moves from code moves: dispatchTouchEvent sets it, and code that recentres clears it.
	 */
	public boolean lockOnLocation = false;
	public boolean gestureMovement = false;
	private final Paint markerPaint = new Paint();
	private final BitmapDrawable markerBackground = (BitmapDrawable)getResources().getDrawable(R.drawable.marker_group);
	private final Bitmap userBackgroundBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.marker_user)).getBitmap();
	
	private Activity activity;
	private MyLocationOverlay myLocationOverlay;
	private POIOverlay<OverlayItem> poiOverlay;
	
	public View loadingIndicator;
	
	/**
	 * Display density, used to turn dp sizes of drawn group markers into pixels.
	 */
	private final float scale;
	
	
	public FriendsMap(Context context, AttributeSet attr) {
		super(context, attr);
		setMultiTouchControls(true);
		mapController = getController();

		activity = (Activity) context;
		_instance = this;
		
		// Scroll and zoom events are delivered only after 1000 ms without further events, so a
		// fling leads to a single check.
		setMapListener(new DelayedMapListener(this, 1000));
		ServerManager.getSharedObject().listeners.add(this);
		LocationManager.getSharedObject(activity).listeners.add(this);
		
		scale = getResources().getDisplayMetrics().density;
		
		DefaultResourceProxyImpl mResourceProxy = new DefaultResourceProxyImpl(activity.getApplicationContext());
		// A last known location must already exist, because the initial centre and the
		// own-position overlay are read from it.
		Location lastGpsLocation = LocationManager.getSharedObject(activity).lastLocation;

		mapController.setZoom(13);
		mapController.setCenter(new GeoPoint(lastGpsLocation.getLatitude(), lastGpsLocation.getLongitude()));

		// updateMap runs after setZoom and setCenter, so the first request uses this centre and
		// zoom level 13.
		updateMap();
		
		// Initialize location overlay
		myLocationOverlay = new MyLocationOverlay(activity);
		myLocationOverlay.latitude  = lastGpsLocation.getLatitude();
		myLocationOverlay.longitude = lastGpsLocation.getLongitude();
		getOverlays().add(myLocationOverlay);
		
		// Initialize POI markers
		Vector<OverlayItem> poiMarkers = new Vector<OverlayItem>();
		// The overlay starts empty; markers are filled in by replaceAllItems once the first POI
		// response arrives.
		poiOverlay = new POIOverlay<OverlayItem>(poiMarkers, getResources().getDrawable(R.drawable.marker_group), this, mResourceProxy);
		getOverlays().add(poiOverlay);
		
		// Initialize style for POI markers
		markerPaint.setColor(Color.WHITE);
		markerPaint.setStyle(Paint.Style.FILL);
		markerPaint.setAntiAlias(true);
		markerPaint.setTextSize(15f);
		
		// Free some memory
		System.gc();
	}
	
	
	public static FriendsMap getSharedObject() {
		return _instance;
	}

	
	@Override
	public boolean onItemSingleTapUp(int index, OverlayItem item){

		lockOnLocation = false; 
		
		// Tapping a marker ends follow mode: SensorReturned(0) turns the map back to north-up
		// (orientation 360), and the compass sensor stops.
		SensorReturned(0);
		LocationManager.getSharedObject(activity).stopSensor();
		
		POI selectedPOI = (POI) item.object;

		System.out.println(selectedPOI.Id);
		System.out.println(selectedPOI.POICategoryId);
		System.out.println(selectedPOI.UserId);


		// Zoom level for groups
		if (selectedPOI.GroupCount > 1) {
			// A group opens the list screen when its members sit on practically one spot (group
			// radius at most 15 m and distance at most 1 m) or when the map cannot zoom further;
			// otherwise the map zooms into the group.
			if ((selectedPOI.GroupRadiusInMeters <= 15 && selectedPOI.DistanceInMeters <= 1) || canZoomIn() == false) {
				//Open POIListActivity
				System.err.println("LISTRADIUS: " + selectedPOI.GroupRadiusInMeters + " " + selectedPOI.DistanceInMeters);
				
				Intent poiIntent = new Intent(activity, POIListActivity.class);
				
				poiIntent.putExtra("lat", 		selectedPOI.Lat);
				poiIntent.putExtra("lon", 		selectedPOI.Lon);
				poiIntent.putExtra("radius", 	selectedPOI.GroupRadiusInMeters);
				
				activity.startActivity(poiIntent);
			} else {
				// Set Center
				gestureMovement = false;
				GeoPoint center = new GeoPoint(selectedPOI.Lat, selectedPOI.Lon);
				mapController.setCenter(center);
				
				// Get distance to edge				
				GeoPoint west = center.destinationPoint(selectedPOI.GroupRadiusInMeters, 270);
				GeoPoint east = center.destinationPoint(selectedPOI.GroupRadiusInMeters, 90);
				
				// The width is padded by 1.2 so the group's edges keep a margin. If the computed
				// level is not deeper than the current one, one step in is forced: at zoom 12 a
				// computed 11.6 rounds to 12 and becomes 13.
				double zoomLevel = Helper.boundsToZoom(east.getLongitudeE6()/1E6, west.getLongitudeE6()/1E6, getMeasuredWidth()*1.2);
				int roundZoomLevel = (int) Math.round(zoomLevel);
				
				if (getZoomLevel() >= roundZoomLevel) {
					roundZoomLevel++;
				}
				
				
				mapController.setZoom(roundZoomLevel);
				System.err.println("GROUPRADIUS: " + selectedPOI.GroupRadiusInMeters + " " + radius + " " + roundZoomLevel + " " + getZoomLevel() + " " + 22);
			}
		} 
		// Execute event and do specific ViewController stuff
		else if (selectedPOI.ActionEventList != null) {
			// Single POIs run their configured action events through POIManager; a POI that is not
			// a group and has no event list does nothing on tap.
			POIManager.getSharedObject(activity).handleClickEvent(selectedPOI.ActionEventList.ActionEvents, activity, selectedPOI.Title, selectedPOI);
		}
        
        return true;
	}
	
	@Override
	public boolean onItemLongPress(int index, OverlayItem item){
		return false;
	}

	
	@Override
	public boolean onScroll(ScrollEvent event) {
		// Only user gestures end follow mode, since code that moves the map sets gestureMovement
		// to false first.
		if (gestureMovement) {
			lockOnLocation = false;
			SensorReturned(0);
			LocationManager.getSharedObject(activity).stopSensor();
		}
		
		IGeoPoint mapCenter = getMapCenter();
		
		double cLon = mapCenter.getLongitudeE6()/1E6;
		double cLat = mapCenter.getLatitudeE6()/1E6;

		DisplayMetrics screenSize = getResources().getDisplayMetrics();
		
		// Runs under the pois lock because RequestReturned may refill the list at the same time.
		synchronized (pois) {
			POIManager.getSharedObject(activity).handleTrigger(pois, cLat, cLon, activity);
		}
		
		if (lastLocation != null) {
			// The box spans half a screen each way around the last requested centre at the last
			// requested zoom; once the current centre leaves it, new POIs are fetched.
			double lonMax = Helper.adjustLonByPixels(lastLocation.getLongitude(), screenSize.widthPixels / 2, lastZoomLevel);
			double lonMin = Helper.adjustLonByPixels(lastLocation.getLongitude(), -screenSize.widthPixels / 2, lastZoomLevel);
			double latMax = Helper.adjustLatByPixels(lastLocation.getLatitude(), screenSize.heightPixels / 2, lastZoomLevel);
			double latMin = Helper.adjustLatByPixels(lastLocation.getLatitude(), -screenSize.heightPixels / 2, lastZoomLevel);
			
			if (cLon < lonMin || cLon > lonMax || cLat < latMin || cLat > latMax) {
				updateMap();
			}
		}
		
		return false;
	}
		 
	@Override
	public void setMapOrientation(float mapOrientation) {
		// Keeps the POI overlay's orientation in step with the map, truncated to whole degrees.
		poiOverlay.setMapOrientation((int) mapOrientation);
		super.setMapOrientation(mapOrientation);
	}
	
	@Override
	public boolean onZoom(ZoomEvent event) {
		// Both values are ints, so the ±0.5 test fires on any change of at least one level, e.g.
		// 13 to 12, and never when the level is unchanged.
		if (lastZoomLevel >= getZoomLevel() + 0.5 || lastZoomLevel <= getZoomLevel() - 0.5) {
			updateMap();
		}
		return false;
	}	
		
	
	public void updateMap() {
		
		// Get map center
		lastLocation = new Location("");
		lastLocation.setLongitude(getMapCenter().getLongitudeE6()/1E6);
		lastLocation.setLatitude(getMapCenter().getLatitudeE6()/1E6);
		lastZoomLevel = getZoomLevel();
		
		// Get radius
		int halfScreenSize = (int) Math.round(getResources().getDisplayMetrics().widthPixels / 1.8);
		
		double outerLongitude = Helper.adjustLonByPixels(lastLocation.getLongitude(), halfScreenSize, lastZoomLevel);
		
		Location outerLocation = new Location(lastLocation);
		outerLocation.setLongitude(outerLongitude);
		
		radius = lastLocation.distanceTo(outerLocation);
		
		System.out.println("RADIUS " + radius);
				
		// Show loading indicator
		if(loadingIndicator != null && Thread.currentThread() == Looper.getMainLooper().getThread()){
			loadingIndicator.setVisibility(VISIBLE);
		}else
			System.out.println("LoadingIndicator == null");
		
		POI poiRequest = new POI();
		// The tag lets RequestReturned build markers only for responses to this view's own
		// requests.
		poiRequest.Tag = "FriendsMap";
		poiRequest.getPOIsGroupedNearby("" + lastLocation.getLongitude(), "" + lastLocation.getLatitude(), "" + Math.round(radius));
	}
	
	
	@Override
	public void RequestReturned(ServerRequest request) {
		if (request.objectName == "User" && request.methodName == "getUser") {
			// Nothing to do for user requests
		} else if (request.objectName == "POI" && request.methodName == "getPOIsGroupedNearby") {
			synchronized (pois) {
				pois.clear();
				
				// The list is cleared and refilled under its lock, so the handleTrigger calls in
				// onScroll and LocationReturned never see a half-filled list.
				pois.addAll((ArrayList<POI>) request.result);
				POI deserializer = (POI) request.deserializer;

				if (deserializer.Tag == "FriendsMap") {
					ArrayList<OverlayItem> newMarkers = new ArrayList<OverlayItem>();
					for (POI poi : pois) {
						boolean draw = true;
						
						OverlayItem marker = new OverlayItem(poi.Title, null, new GeoPoint(poi.Lat, poi.Lon));
						BitmapDrawable markerImage = null;
						
						// Groups spanning more than one category get a generated 28 by 38 dp
						// marker: the group background with the member count drawn in white.
						// Counts of 10 and up start at 3 dp instead of 10 dp to fit two digits; at
						// density 2 the bitmap is 56 by 76 pixels.
						if (poi.GroupCount > 1 && poi.CategoryCount > 1) {
							Bitmap markerBitmap = Bitmap.createBitmap((int)(28 * scale + 0.5f), (int)(38 * scale + 0.5f), Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(markerBitmap);

							// Clear Bitmap
							canvas.drawARGB(0, 0, 0, 0);
							canvas.drawBitmap(markerBackground.getBitmap(), 0, 0, markerPaint);
							
							// Draw text
							canvas.drawText("" + poi.GroupCount,(int)((poi.GroupCount>9?3:10)*scale+0.5f),(int)(15*scale+0.5f), markerPaint);
							
							// Create drawable
							markerImage = new BitmapDrawable(markerBitmap);
						} else {
							// Create marker image
							boolean isFriend = false;
							if (poi.ActionEventList != null && poi.ActionEventList.ActionEvents != null) {
								for (ActionEvent actionEvent : poi.ActionEventList.ActionEvents) {
									
									// A POI with an event of the view-controller UI type and user
									// object type counts as a friend and gets an avatar marker
									// from its marker icon, or from the default user image when it
									// has none.
									if (actionEvent.UITypeId == UIType.getViewControllerValue(getContext()) &&
											actionEvent.ObjectTypeId == ObjectType.getUserValue(getContext())) {
										
										if (poi.LannoraImageIdMarkerIcon != 0) {
											Bitmap userMarkerImage = LannoraImageManager.getSharedObject(activity).getImageById(poi.LannoraImageIdMarkerIcon);
											markerImage = createUserMarker(userMarkerImage);
										} else {
											markerImage = createUserMarker(((BitmapDrawable)getResources().getDrawable(R.drawable.default_user)).getBitmap());
										}
										
										isFriend = true;
										break;
									} else if (poi.POICategoryId == 183) 
										draw = false;
								}
							} else if (poi.POICategoryId == 183) 
								draw = false;
							
							// Other POIs use their cached marker icon; when the image manager has
							// no bitmap for it yet, the POI is left off the map until a later
							// refresh.
							if (!isFriend) {
								Bitmap bitmap = LannoraImageManager.getSharedObject(activity).getImageById(poi.LannoraImageIdMarkerIcon);
								
								if (bitmap != null)
									markerImage = new BitmapDrawable(bitmap);
								else {
									draw = false;
									markerImage = new BitmapDrawable(markerBackground.getBitmap());
								}
							}
						}
						
						if (draw) {
							marker.setMarker(markerImage);
							marker.object = poi;
	
							newMarkers.add(marker);
						}
					}
					
					// The whole marker set is replaced at once, so POIs outside the new area
					// disappear.
					poiOverlay.replaceAllItems(newMarkers);
					
					// Triggers are checked against the requested map centre, not the device
					// position.
					POIManager.getSharedObject(activity).handleTrigger(pois, lastLocation.getLatitude(), lastLocation.getLongitude(), activity);
					
					// redrawMap posts the repaint to the UI thread, which also hides the loading
					// indicator.
					redrawMap();
					
					// Free some memory
					System.gc();
				}
			}
		} else if (request.objectName == "POI" && request.methodName == "getPOICategories") {
			ArrayList<POICategory> poiCategoriesResult = (ArrayList<POICategory>) request.result;
			// The visible categories are rebuilt from the IsSelected flags of the returned list.
			visiblePOICategories.clear();
			
			for (POICategory poiCategory : poiCategoriesResult) {
				if (poiCategory.IsSelected)
					visiblePOICategories.add(poiCategory.Id); 
			}
		} else if (request.objectName == "UserPOICategory" && request.methodName == "setUserPOICategory") {
			// A change to the user's category selection empties the cached POIs; the markers on
			// the overlay stay until the next getPOIsGroupedNearby response.
			synchronized (pois) {
				pois.clear();
			}
		} else if (request.objectName == "UserPOICategory" && request.methodName == "deleteUserPOICategory") {
			synchronized (pois) {
				pois.clear();
			}
		}
	}

	@Override
	public void RequestFailed(ServerRequest request) {}
	
	@Override
	public void RequestLoading() {}
	
	
	private void redrawMap() {
		// runOnUiThread executes this view's run method on the UI thread.
		activity.runOnUiThread(this);
	}

	@Override
	public void run() {
		// Hides the loading indicator shown by updateMap and repaints the map with the new overlay
		// state.
		if (loadingIndicator != null)
			loadingIndicator.setVisibility(INVISIBLE);
		invalidate();
	}
	
	
	private BitmapDrawable createUserMarker(Bitmap avatarBitmap) {
		if (avatarBitmap == null) {
			System.out.println("I'm null and gone take this app down!!!!");
		}
		
		// The result has the size of the user marker background. The avatar is drawn at offset 2,2
		// over it, and a null avatar leaves the bare background.
		Bitmap newBitmap = Bitmap.createBitmap(userBackgroundBitmap.getWidth(), userBackgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		
		// Clear
		canvas.drawARGB(0, 0, 0, 0);
		
		// Draw background
		canvas.drawBitmap(userBackgroundBitmap, 0, 0, null);
		
		// Draw avatar 
		if (avatarBitmap != null)
			canvas.drawBitmap(avatarBitmap, 2, 2, null);
		
		BitmapDrawable bitmapDrawable = new BitmapDrawable(newBitmap);
		// Bounds are set to the intrinsic size so the overlay can place the drawable.
		bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());
		
		return bitmapDrawable;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Any touch marks the following moves as user gestures until code that moves the map
		// clears the flag.
		gestureMovement = true;		
		return super.dispatchTouchEvent(event);
	}

	
	@Override
	public void LocationReturned(Log log) {
		// In follow mode each fix recentres the map; gestureMovement is cleared first so the
		// resulting scroll does not end follow mode in onScroll.
		if(lockOnLocation){
			gestureMovement = false;
			mapController.setCenter(new GeoPoint(log.Lat, log.Lon));
		}
		
		myLocationOverlay.latitude 	 = log.Lat;
		myLocationOverlay.longitude = log.Lon;
		myLocationOverlay.accuracy = (int) log.HorizontalAccuracy;
		
		synchronized (pois) {
			POIManager.getSharedObject(activity).handleTrigger(pois, log.Lat, log.Lon, null);
		}
		
		redrawMap();
	}


	@Override
	public void SensorReturned(int orientation) {
		System.out.println("ORIENTATION " +orientation);
		// The map is rotated against the heading: heading 90 gives orientation 270, and heading 0
		// gives 360.
		setMapOrientation(360-orientation);
	}
	

	@Override
	public void ImageReturned(Bitmap bitmap, LannoraImageObject image) {
		// Each overlay item whose POI uses the returned image id gets the new bitmap as its
		// marker.
		for (int i=poiOverlay.size()-1; i >= 0; --i) {
			OverlayItem item = poiOverlay.getItem(i);
			if (((POI)item.object).LannoraImageIdMarkerIcon == image.Id) {
				item.setMarker(new BitmapDrawable(bitmap));
			}
		}
	}
}
