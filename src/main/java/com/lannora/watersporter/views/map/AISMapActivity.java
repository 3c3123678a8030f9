/*
 * Shows an AIS ship-tracking web map centred on the device's last known location. onCreate sets up
 * the WebView and a client whose page-finished and error callbacks dismiss the progress dialog.
 * onResume either shows the no-internet dialog or creates that dialog and starts loading the map,
 * so the dialog the client dismisses is the one created in the most recent resume.
 */
package com.lannora.watersporter.views.map;

import android.location.Location;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannora.businesslogic.managers.CommunicationManager;
import com.lannora.businesslogic.managers.LocationManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;

public class AISMapActivity extends LannoraActivity {
	private ProgressDialog mProgressDialog;
	private WebView mWebView = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedTab = 3;
        
        setContentView(R.layout.a_newsactivity);
        mWebView = (WebView) findViewById(R.id.newswebview);        
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Scale 1 asks for the smallest initial zoom so the whole page fits, and the built-in zoom
        // controls let the user zoom in from there.
        mWebView.setInitialScale(1);
        mWebView.getSettings().setBuiltInZoomControls(true);
        
        selectedTab = 3;      
        
        mWebView.setWebViewClient(new WebViewClient() {
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	// The null check covers a callback arriving before onResume has created a dialog,
	        	// for example after the offline branch was taken.
	        	if (mProgressDialog != null)
	        		mProgressDialog.dismiss();
	        	super.onReceivedError(view, errorCode, description, failingUrl);
	        }
	        
        	@Override
			public void onPageFinished(WebView view, String url) {
        		if (mProgressDialog != null)
	        		mProgressDialog.dismiss();
				super.onPageFinished(view, url);
			}
        });

    } 
    
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
    	// The page is reloaded on each resume, so the map recentres on the newest known location.
    	if (!CommunicationManager.isOnline(AISMapActivity.this)){
    		showDialog(DIALOG_NO_INTERNET);
    	}
    	else{
    		mProgressDialog = new ProgressDialog(AISMapActivity.this);
    		mProgressDialog.show(1, getResources().getString(R.string.Loading_data));  
    		
    		LocationManager locationManager = LocationManager.getSharedObject(AISMapActivity.this);
    		Location loc = locationManager.lastLocation;
    		// Longitude goes into centerx and latitude into centery, and the zoom is fixed at 7.
    		mWebView.loadUrl("http://www.marinetraffic.com/ais/m/mob_map.aspx?zoom=7&centerx=" + loc.getLongitude() + "&centery=" + loc.getLatitude());
    	}
		super.onResume();
    }
}
