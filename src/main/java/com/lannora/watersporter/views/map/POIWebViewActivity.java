/*
 * Shows a point-of-interest page in a WebView, taking its content either from HTML the server
 * returns for an object id and type (when the type id is above 0) or from a URL loaded directly.
 * In the server case, the activity joins the ServerManager listener list and asks GUI.getHTML for
 * the markup. RequestReturned then loads the markup and leaves the list. Page scripts on the app's
 * own pages get a RequestHandler bridge that collects params and properties and sends them as one
 * synchronous XMLRequest. The options menu toggles a bookmark for the POI and is rebuilt from
 * isBookmarked each time it opens.
 */
package com.lannora.watersporter.views.map;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lannora.baseobjects.GUI;
import com.lannora.baseobjects.POI;
import com.lannora.businesslogic.base.BaseObject;
import com.lannora.businesslogic.base.GenericStringParser;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.base.XMLRequest;
import com.lannora.businesslogic.managers.POIManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class POIWebViewActivity extends LannoraActivity implements ServerListener {
	private WebView mWebView;
	private ProgressDialog progressDialog;
	private String htmlString;

	/**
	 * May be null when the intent has no "Url" extra; the origin check below then parses an empty
	 * string instead.
	 */
	private String poiUrl;
	private long objectId;
	/**
	 * Chooses the content source: above 0 means fetch HTML from the server, while the default 0
	 * means load poiUrl.
	 */
	private long objectTypeId;

	/**
	 * Left at 0 when not supplied, which keeps the bookmark menu hidden.
	 */
	private long poiId;
	
	/**
	 * Seeded from the intent, then flipped locally each time a bookmark call is issued.
	 */
	private boolean isBookmarked;

	private static final int MENU_BOOKMARK = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedTab = 0;
		setContentView(R.layout.a_poiwebview);

		Intent intent = getIntent();
		this.poiUrl = intent.getStringExtra("Url");
		this.objectId = intent.getLongExtra("ObjectId", 0);
		this.objectTypeId = intent.getLongExtra("ObjectTypeId", 0);
		this.isBookmarked = intent.getBooleanExtra("IsBookmarked", false);
		this.poiId = intent.getLongExtra("PoiId", 0);
		
		mWebView = (WebView) findViewById(R.id.poiwebview);
		// Scripts must run both for the class name injected once a page finishes and for pages
		// that use the ServerRequest bridge.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		progressDialog = new ProgressDialog(this);
		// Dismissed at progress 100, or when the getHTML reply or failure arrives.
		progressDialog.show(1, getResources().getString(R.string.Loading_data));

		if(this.objectTypeId > 0) {
			// Fetch the HTML from the server; the page is loaded in RequestReturned
			ServerManager.getSharedObject().listeners.add(this);
			GUI myGUI = new GUI();
			// The markup does not come back from this call; it arrives later through
			// RequestReturned, filtered by object and method name.
			myGUI.getHTML("", String.valueOf(this.objectId), String.valueOf(this.objectTypeId));
		} else {
			mWebView.loadUrl(poiUrl);
		}

		// The script bridge sends requests under the user's session, so only the app's own pages get
		// it: the object's HTML from the server, or a page at the server's address.
		Uri page = Uri.parse(poiUrl == null ? "" : poiUrl);
		Uri server = Uri.parse(SettingsManager.getSharedObject().ServerAddress);
		if(this.objectTypeId > 0 || (server.getAuthority() != null && server.getAuthority().equals(page.getAuthority()) && server.getScheme().equals(page.getScheme()))) {
			mWebView.addJavascriptInterface(new RequestHandler(), "ServerRequest");
		}

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Progress 1 marks the start of a new load, such as a followed link, so the dialog
				// reappears after an earlier dismissal.
				if(progress == 1 && progressDialog != null) {
					progressDialog.show(1, getResources().getString(R.string.Loading_data));
				}
				if(progress == 100 && progressDialog != null) {
					progressDialog.dismiss();
					// After every full load, the root html element gets the class "android", so
					// page styles can target the app.
					view.loadUrl("javascript:document.getElementsByTagName('html')[0].className = 'android'");
				}
			}
		});

		mWebView.setWebViewClient(POIManager.getSharedObject(this));

	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case MENU_BOOKMARK:
			POI myPOI = new POI();
			if(!this.isBookmarked) {
				// The id goes out as a string; 0 never gets here because the menu item is only
				// added for a positive poiId.
				myPOI.createBookmark(this.poiId+"");
			} else {
				myPOI.removeBookmark(this.poiId+"");
			}
			// Flipped without waiting for a reply, so the next menu build shows the opposite
			// label.
			this.isBookmarked = !this.isBookmarked;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Cleared and rebuilt on every opening so the single item's label and icon follow the
    	// current isBookmarked.
    	menu.clear();
    	
    	// The item appears only when the session user's RoleId is above 0 and a POI id is known.
    	if(SessionManager.getSharedObject().user.RoleId > 0 && this.poiId > 0) {
    		if(!this.isBookmarked) {
    			menu.add(0, MENU_BOOKMARK, 0, getResources().getString(R.string.AddBookmark)).setIcon(android.R.drawable.ic_menu_add);
    		} else {
    			menu.add(0, MENU_BOOKMARK, 0, getResources().getString(R.string.RemoveBookmark)).setIcon(android.R.drawable.ic_menu_delete);
    		}
    		
    	} 
		
    	return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public void onPause() {
		// Leaving the list while paused keeps replies from reaching a screen that is not shown;
		// onResume adds it back.
		ServerManager.getSharedObject().listeners.remove(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		ServerManager.getSharedObject().listeners.add(this);
		super.onResume();
	}

	/**
	 * Exposed to page scripts as "ServerRequest". Params and properties pile up across script
	 * calls until send consumes and clears both, so each send carries only what was added since
	 * the last one.
	 */
	private static class RequestHandler {
		final HashMap<String, String> properties = new HashMap<String, String>();
		final HashMap<String, String> params = new HashMap<String, String>();

		public void addProperty(String key, String value) {
			properties.put(key, value);
		}

		public void addParam(String key, String value) {
			params.put(key, value);
		}

		/**
		 * Blocks until SendSynchronized returns and hands back its result cast to String;
		 * properties are wrapped in a StringObject only when at least one was added, so a
		 * params-only call sends no object.
		 */
		public String send(final String objectName, final String methodName) {
			final XMLRequest request = new XMLRequest(new GenericStringParser(), objectName, methodName);

			request.params.putAll(params);
			params.clear();

			if (properties.size() > 0) {
				final StringObject object = new StringObject();
				object.objectName = objectName;
				object.properties.putAll(properties);

				request.objects.add(object);
				properties.clear();
			}

			return (String) request.SendSynchronized();
		}
	}

	/**
	 * Carries a flat set of string properties for an outgoing request; only serialize does work,
	 * as the return code is fixed at 0 and deserialize yields null.
	 */
	protected static class StringObject extends BaseObject {
		public String objectName;
		public final HashMap<String, String> properties = new HashMap<String, String>();

		@Override
		public int getReturnCode() {
			return 0;
		}

		@Override
		public Object deserialize(InputStream input) throws IOException {
			return null;
		}

		@Override
		public String serialize(Context context) {
			final StringBuilder builder = new StringBuilder();

			// For example, objectName "Spot" with {Depth: "3"} gives
			// "<Spot><Depth><![CDATA[3]]></Depth></Spot>"; element order follows HashMap
			// iteration, so it is not fixed.
			builder.append("<" + objectName + ">");

			for (Map.Entry<String, String> entry : properties.entrySet()) {
				builder.append("<" + entry.getKey() + "><![CDATA[" + entry.getValue() + "]]></" + entry.getKey() + ">");
			}

			builder.append("</" + objectName + ">");

			return builder.toString();
		}
	}

	@Override
	public void RequestLoading() {
	}

	@Override
	public void RequestReturned(ServerRequest request) {
		if(request.objectName == "GUI" && request.methodName == "getHTML") {
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			
            // With a non-empty list, only the first GUI's HTML is shown; the null base URL makes
            // the content load with an about:blank base.
            ArrayList<GUI> myGUIs = (ArrayList<GUI>)request.result;
            if(myGUIs.size() > 0) {
            	htmlString = myGUIs.get(0).HTML;
            	mWebView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
            }
			
			// The listener is removed once the page is served, so later replies from other screens
			// are ignored.
			ServerManager.getSharedObject().listeners.remove(this);
		}
	}

	@Override
	public void RequestFailed(ServerRequest request) {
		// On failure the dialog is closed and the WebView stays empty.
		if(request.objectName == "GUI" && request.methodName == "getHTML") {
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			ServerManager.getSharedObject().listeners.remove(this);
		}
	}
}
