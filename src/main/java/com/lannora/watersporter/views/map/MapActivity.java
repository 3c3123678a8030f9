/*
 * Runs the map screen. onCreate builds the layout from a_map, wires the map view, the ticker
 * WebView, an info panel and a loading label, and registers with the shared location, server and
 * POI managers; onDestroy removes those registrations and onPause/onResume pair the sensor and
 * image-listener ones. Compass readings arrive through SensorReturned and rotate the map, while
 * the My location menu item switches following the user's position on and off. showDialog and
 * hideDialog, reached through the POIManager dialog listener, post their work with runOnUiThread,
 * and a click on the shown panel hands its stored action back to POIManager.
 */
package com.lannora.watersporter.views.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannora.baseobjects.ActionEvent;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.LocationManager;
import com.lannora.businesslogic.managers.POIManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.R;
import com.lannora.watersporter.views.settings.MapMarkerSettings;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class MapActivity extends LannoraActivity implements ServerListener, LocationManager.CustomSensorListener, POIManager.ShowDialogListener, View.OnClickListener {
	
	/**
	 * Map view from the layout; its lockOnLocation flag decides how the location menu item,
	 * trackball events and onResume behave.
	 */
	private FriendsMap mapView = null;

	/**
	 * Item ids for the options menu, matched in onOptionsItemSelected, so each must differ from
	 * the others.
	 */
	private static final int MENU_ADD_NOTE = 0;
	private static final int MENU_LOCATION = 1;
	private static final int MARKER_SETTING= 2;
	
	/**
	 * Id passed to showDialog(int) and matched in onCreateDialog.
	 */
	private static final byte DIALOG_NO_GPS = 1;

	/**
	 * Info panel filled by showDialog; dialogAction is the action run when the panel is clicked
	 * and is null while no action is set.
	 */
	private LinearLayout dialogView;
	TextView dialogTitle;
	TextView dialogDescription;
	ImageView dialogIcon;
	ActionEvent dialogAction;

	/**
	 * Transparent WebView with JavaScript on, whose page navigation goes to POIManager as its
	 * WebViewClient; it is hidden again on every resume.
	 */
	private WebView tickerView;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// These registrations are paired with the removals in onDestroy, so they last for the
    	// whole life of this screen.
    	LocationManager.getSharedObject(this).sensorlisteners.add(this);
    	ServerManager.getSharedObject().listeners.add(this);
    	// Create the root frame
    	RelativeLayout rl = new RelativeLayout(this);
    	// Inflate our content into it
        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflating with rl as root attaches the layout to rl, so the findViewById calls below
    	// search rl.
    	li.inflate(R.layout.a_map, rl);
    	// Link all the UI references
    	dialogView = (LinearLayout) rl.findViewById(R.id.dialogView);
    	// Panel clicks reach onClick below, which runs the stored action.
    	dialogView.setOnClickListener(this);
    	dialogTitle = (TextView) rl.findViewById(R.id.dialogTitle);
    	dialogDescription = (TextView) rl.findViewById(R.id.dialogDescription);
    	dialogIcon = (ImageView) rl.findViewById(R.id.dialogIcon);
    	mapView =  (FriendsMap) rl.findViewById(R.id.mapView);
    	tickerView = (WebView) rl.findViewById(R.id.tickerView);

    	// Colour 0 is fully transparent, so the map shows through the ticker.
    	tickerView.setBackgroundColor(0);
    	tickerView.getSettings().setJavaScriptEnabled(true);
    	tickerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    	tickerView.setWebViewClient(POIManager.getSharedObject(this));
    	
    	// Create a loading indicator
    	TextView loadingText = new TextView(this);
    	loadingText.setText(R.string.Loading_data);
    	// The label starts hidden; once it is handed to the map view as loadingIndicator, its
    	// visibility is left to the map.
    	loadingText.setVisibility(View.INVISIBLE);
    	loadingText.setTextColor(Color.WHITE);
    	loadingText.setBackgroundColor(Color.BLACK);
    	loadingText.setPadding(5, 5, 5, 5);

    	// Pins the label to the top-left corner with no margin; it is added after the inflated
    	// content, so RelativeLayout draws it above the map.
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.topMargin = 0;
		params.leftMargin = 0;
    	rl.addView(loadingText,params);
    	// Link it
    	mapView.loadingIndicator = loadingText;

    	selectedTab = 0;

    	setContentView(rl);

    	// From here on, POIManager's show and hide panel requests reach this activity.
    	POIManager.getSharedObject(this).dialogListener = this;

    	android.location.LocationManager location =
    	    (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	// See if GPS has been disabled
    	if (!location.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)){
    		showDialog(DIALOG_NO_GPS);
    	}  		else {
    		// Enable hardware acceleration for the window
    		getWindow().setFlags(
    	            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
    	            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    	}
    }
    
    /**
     * Every dialog gets an OK button that cancels it; DIALOG_NO_GPS also gets the message and a
     * Settings button that opens the system location settings, and any other id returns null, so
     * no dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id){
    	Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	builder.setCancelable(true).setPositiveButton(getResources().getString(R.string.OK),new android.content.DialogInterface.OnClickListener() {
                			@Override
               	 			public void onClick(DialogInterface dialog, int id) {
                				// Just dismiss
               	 				dialog.cancel();
               	 			}
                		});
    	switch(id) {
        case DIALOG_NO_GPS:
			builder.setMessage(getResources().getString(R.string.gps_device_disabled));
			builder.setNeutralButton(getResources().getString(R.string.Settings),
        			new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					// If the user wants to open this
        					startActivityForResult( new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),0);
        				}
        			});
			dialog = builder.create();
			break;
    	default: 
    		dialog = null;
    	}
		return dialog;
    }

    /**
     * The menu is cleared and rebuilt each time it is shown, so the items follow the current
     * user's RoleId: a RoleId of 0 or less gets only My location.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if(SessionManager.getSharedObject().user.RoleId>0){
        	// Only users with a role can post notes and edit their marker settings
        	menu.add(0, MENU_ADD_NOTE,0, getResources().getString(R.string.Add_note)).setIcon(android.R.drawable.ic_menu_add);
        	menu.add(1, MARKER_SETTING,0, getResources().getString(R.string.Map_markers)).setIcon(android.R.drawable.ic_menu_preferences);
        }
        menu.add(1, MENU_LOCATION,0, getResources().getString(R.string.My_location)).setIcon(android.R.drawable.ic_menu_compass);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()){
		// Recentres on the last known fix in both cases. Turning the lock on with the compass
		// setting enabled starts the sensor. Every other case stops it and calls
		// SensorReturned(0), which sets the orientation to 360 - 0 = 360. The flag flips after the
		// branch, so the branch tests the old state.
		case MENU_LOCATION:
			Location loc = LocationManager.getSharedObject(this).lastLocation;
			mapView.getController().setCenter(new GeoPoint(loc.getLatitude(),loc.getLongitude()));
			mapView.gestureMovement = false;
			if (!mapView.lockOnLocation && SettingsManager.getSharedObject().useCompass){
				LocationManager.getSharedObject(this).startSensor();
			}
			else{
				LocationManager.getSharedObject(this).stopSensor();
				// Reset the orientation
				SensorReturned(0);
			}
			mapView.lockOnLocation = !mapView.lockOnLocation;
			returnValue = true;
			break;
		case MARKER_SETTING:
			Intent mapMarker = new Intent(MapActivity.this, MapMarkerSettings.class);
			startActivity(mapMarker);
			returnValue = true;
			break;
		case MENU_ADD_NOTE:
			// Go to the other activity
			Intent myIntent = new Intent(MapActivity.this, AddPostItActivity.class);
			startActivity(myIntent);
			returnValue = true;
			break;
        default:
            returnValue =  super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	/**
	 * Recentres only when both latitude and longitude are non-zero. Missing keys default to 0.0,
	 * so an intent without them leaves the map as it is, and so does a point such as (52.1, 0.0).
	 * Any exception, such as getExtras() returning no bundle, is swallowed and super still runs.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		try {
			// Center the map on the given coordinates, if any
			Bundle extras = intent.getExtras();
			double latitude = extras.getDouble("latitude", 0.0);
			double longitude = extras.getDouble("longitude", 0.0);
			if (latitude != 0.0 && longitude != 0.0){
				mapView.getController().setCenter(new GeoPoint(latitude, longitude));
			}
		} catch (Exception e) {
		}
		super.onNewIntent(intent);
	}

    /**
     * The ServerListener callbacks do nothing on this screen.
     */
    public void RequestReturned(ServerRequest r) {
	}

	
	public void RequestFailed(ServerRequest r) {
	}

	
	public void RequestLoading() {
	}
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// While the map follows the user, trackball events are not passed to the map and false
		// reports them unhandled.
		if (!mapView.lockOnLocation){
			return mapView.onTrackballEvent(event);
		}
		else{
			return false;
		}
	}
	@Override
	public void onPause(){
		// Stops the sensor and image updates while the screen is hidden; onResume restarts them.
		LocationManager.getSharedObject(this).stopSensor();
		LannoraImageManager.getSharedObject(this).listeners.remove(mapView);
		super.onPause();
	}
	@Override
	public void onDestroy(){
		// The registrations onCreate and the map made with the shared managers end with this screen.
		LocationManager.getSharedObject(this).sensorlisteners.remove(this);
		LocationManager.getSharedObject(this).listeners.remove(mapView);
		ServerManager.getSharedObject().listeners.remove(this);
		ServerManager.getSharedObject().listeners.remove(mapView);
		super.onDestroy();
	}
	
	@Override
	public void onResume(){
		// Re-adds the map as image listener removed in onPause.
		LannoraImageManager.getSharedObject(this).listeners.add(mapView);
		
		SettingsManager settings = SettingsManager.getSharedObject();
	    // The keep-screen-on flag follows the setting on every resume.
	    if(settings.keepBacklightOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tickerView.setVisibility(View.GONE);

        
		// Check if we need to follow our heading
		if (mapView.lockOnLocation && settings.useCompass){
			// Restarts the sensor stopped in onPause, so a locked map keeps turning with the
			// heading after returning to the screen.
			LocationManager.getSharedObject(this).startSensor();
		}
		mapView.updateMap();
	    super.onResume();
	}

	/**
	 * Turns the map against the heading: azimuth 90 gives orientation 270, and azimuth 0 gives
	 * 360.
	 */
	public void SensorReturned(int azimuth) {
		mapView.setMapOrientation(360-azimuth);
	}
	
	/**
	 * Runs on the UI thread, so callers on other threads can use it. Each call replaces the title,
	 * icon, description and action together, so a second call overwrites the first panel.
	 */
	public void showDialog(final String title, final String description, final long imageId, final ActionEvent clickEvent){
		runOnUiThread(new Runnable(){
			public void run(){
				dialogView.setVisibility(View.VISIBLE);
				dialogTitle.setText(title);
				Bitmap iconBitmap = LannoraImageManager.getSharedObject(MapActivity.this).getImageById(imageId);
				dialogIcon.setImageBitmap(iconBitmap);
				dialogDescription.setText(description);
				dialogAction = clickEvent;
			}
		});
	}

	public void onClick(View v) {
		// Clicks on the panel with no action, and clicks on other views, go to LannoraActivity.
		if (v == dialogView && dialogAction !=null){
			ArrayList<ActionEvent> events = new ArrayList<ActionEvent>();
			events.add(dialogAction);
			// The single stored action is wrapped in a list because handleClickEvent takes a list
			// of events; the panel title is passed with it.
			POIManager.getSharedObject(this).handleClickEvent(events, this, dialogTitle.getText().toString());
		}
		else{
			super.onClick(v);
		}
	}

	/**
	 * Posted to the UI thread like showDialog, so calls from both keep their order on that thread.
	 */
	public void hideDialog() {
		runOnUiThread(new Runnable(){
			public void run(){
				dialogView.setVisibility(View.GONE);
				// Clearing the action makes later clicks on the hidden panel fall through to
				// LannoraActivity.
				dialogAction = null;
			}
		});
	}
}
