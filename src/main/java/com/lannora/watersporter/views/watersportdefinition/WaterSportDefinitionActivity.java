/*
 * Lists watersport definitions in a WebView, grouped by the upper-cased first letter of each
 * title. If the in-memory map is empty, onResume fills it from the local database when offline or
 * when the last server fetch is under a day old. Otherwise, or if the database gives back null, it
 * asks the server and waits for RequestReturned, which saves the results in one transaction, adds
 * them to the map and renders them. refresh turns the map, sorted by letter, into XML, transforms
 * it with the asset XSLT and loads the resulting HTML. Pressing Back on an opened definition shows
 * the list again.
 */
package com.lannora.watersporter.views.watersportdefinition;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.text.format.DateUtils;

import com.lannora.baseobjects.WatersportDefinition;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.CommunicationManager;
import com.lannora.businesslogic.managers.DatabaseManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;
import com.lannora.watersporter.XSLT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

public class WaterSportDefinitionActivity extends LannoraActivity implements ServerListener {

	private WebView mWebView = null;
    private boolean isDefinitionDisplayed = false;
    
    private long lastRequestTime = 0;
    private ProgressDialog mProgressDialog;

    /**
     * Maps an upper-case first letter to its definitions. It is filled once per activity instance,
     * and onResume reloads it only while it is empty.
     */
    HashMap<Character, ArrayList<WatersportDefinition>> cachedWaterDefinitions = new HashMap<Character, ArrayList<WatersportDefinition>>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedTab = 3;
        setContentView(R.layout.a_newsactivity);
        mWebView = (WebView) findViewById(R.id.newswebview);
       
        WatersportDefinition w = new WatersportDefinition();
        // Runs before any getFromDb call in onResume.
        w.createTable(this);
         
        // Remember that a definition page was opened, so Back returns to the list.
        mWebView.setWebViewClient(new WebViewClient() {
           @Override
           public boolean shouldOverrideUrlLoading(WebView view, String url) {
                 isDefinitionDisplayed = true;
                 return super.shouldOverrideUrlLoading(view, url);
           }
       });
    
        selectedTab = 3;   
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setJavaScriptEnabled(true);
        
        mWebView.setInitialScale(1);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // onResume replaces this value with the one in the requestTime preferences, which is where
        // RequestReturned stores it.
        lastRequestTime = pref.getLong(this.getClass().getSimpleName() + ".lastRequestTime", 0);
    }

    /*
     * Render the cached watersportdefinitions, grouped by first letter, through the XSLT into the web view.
     */
    private void refresh() 
    {
    	StringBuilder xml = new StringBuilder();
    	
    	xml.append("<?xml-stylesheet type='text/xsl' href='watersportDefinitionList.xslt' ?>");
        xml.append("<xml>");
        
        if(cachedWaterDefinitions != null && !cachedWaterDefinitions.isEmpty())
        {
        	// A TreeSet orders the Character keys by char value, so 'A' comes before 'B' and
        	// digits before letters.
        	SortedSet<Character> sortedchars = new TreeSet<Character>(cachedWaterDefinitions.keySet());
            for(Character key : sortedchars)
            {
            	xml.append("<WatersportDefinitionChar><char>" + key + "</char>");
            	for(WatersportDefinition def : cachedWaterDefinitions.get(key))
            	{
            		xml.append(def.serialize(this));
            	}
            	xml.append("</WatersportDefinitionChar>");
            }
            // The closing tag and the page load happen only for a non-empty map; with an empty map
            // the web view keeps its current page, but the dialog below is still dismissed.
            xml.append("</xml>");

            String html = null;
            try {
    			html = XSLT.parseHtml(xml.toString(), getAssets().open("watersportDefinitionList.xslt"));
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
            mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/xml", "utf-8", null);
        }
        
    	if(mProgressDialog != null)
    		mProgressDialog.dismiss();
    }
    
    @Override
    public void onResume() {
    	SharedPreferences pref = getSharedPreferences("requestTime", MODE_PRIVATE);
    	lastRequestTime =  pref.getLong(this.getClass().getSimpleName(), 0);

		// Start listening to the server...
		ServerManager.getSharedObject().listeners.add(this);
        
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.show(1, getResources().getString(R.string.Loading_data));
        
        ArrayList<WatersportDefinition> list = null;
        
        // A map that is already filled skips both the database and the server and goes straight to
        // refresh.
        if(cachedWaterDefinitions.isEmpty())
        {
	        WatersportDefinition w;
	        try 
	        {
	        	// The database is read only when offline or when the last fetch was under a day
	        	// ago. For example, if the last fetch was 30 hours ago and the device is online,
	        	// the read is skipped, list stays null and the server is asked instead.
	        	w = new WatersportDefinition();
	        	// Try to read watersportdefinitions from the database
	        	
                if(!CommunicationManager.isOnline(this) || System.currentTimeMillis() - lastRequestTime < DateUtils.DAY_IN_MILLIS)          	
					list = w.getFromDb(this, null, null);
                
				if(list == null)
				{
				
					// This triggers the request for the watersportdefinitions which will take a while
					if(!CommunicationManager.isOnline(this))
						showDialog(DIALOG_NO_INTERNET);
					else
						w.getWaterDefinitions();
					
					// This early path has to call super.onResume itself, because it returns before
					// the call at the end of the method.
					super.onResume();
					// Don't execute the refresh, we will catch the response by our listener
					
					return;
				}
				
				for(WatersportDefinition def : list)
				{
					// Grouping takes the title's first character, so every definition needs a
					// non-empty Title.
					Character c = Character.toUpperCase(def.Title.charAt(0));
					
					if(!cachedWaterDefinitions.containsKey(c))
						cachedWaterDefinitions.put(c, new ArrayList<WatersportDefinition>());

					cachedWaterDefinitions.get(c).add(def);
				}
					
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} 
        }
           
		// Show the cached definitions, if any
		if(!cachedWaterDefinitions.isEmpty())
			refresh();

		super.onResume();
    }
    
    @Override
    public void onPause()
    {
    	ServerManager.getSharedObject().listeners.remove(this);
    	super.onPause();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean result = true;
       if ((keyCode == KeyEvent.KEYCODE_BACK) ) {

                // isDefinitionDisplayed is set by the WebViewClient whenever a link inside the
                // page is followed.
                if (isDefinitionDisplayed) {
                        // Back on a definition page shows the definitions list again instead of
                        // leaving the activity.
                        refresh();
                        isDefinitionDisplayed = false;
                        result = true;
                } else {
                        result = super.onKeyDown(keyCode, event);
                }
        } else {
        	result = super.onKeyDown(keyCode, event);
        }
       
       return result;
    }

	@Override
	public void RequestFailed(ServerRequest r) 
	{
	}
	
	@Override
	public void RequestReturned(ServerRequest r) 
	{
		if(r.objectName.equals("WatersportDefinition"))
		{
			if(r.methodName.equals("getWatersportTerms"))
			{
				// Turn off the progress dialog
				mProgressDialog.dismiss();
				
				if(r.result != null)
				{
					// An empty result skips saving, but the time is still set below and
					// refresh still runs.
					if(!((ArrayList<WatersportDefinition>) r.result).isEmpty())
					{
						SQLiteDatabase sqdb = DatabaseManager.getSharedObject(this).getWritableDatabase();
						
						try {
							// endTransaction in the finally block commits only if
							// setTransactionSuccessful was reached. If a Save throws, the database
							// writes roll back, but the definitions already added to the map stay
							// there.
							sqdb.beginTransaction();
							
							for(WatersportDefinition def : (ArrayList<WatersportDefinition>) r.result)
							{
								def.Save(sqdb);
								
								Character c = Character.toUpperCase(def.Title.charAt(0));
								
								if(!cachedWaterDefinitions.containsKey(c))
									cachedWaterDefinitions.put(c, new ArrayList<WatersportDefinition>());
								
								cachedWaterDefinitions.get(c).add(def);
							}
							
							sqdb.setTransactionSuccessful();
							
							// Store the timestamp for the request for future lazy load
							lastRequestTime = System.currentTimeMillis();
						    SharedPreferences pref = getSharedPreferences("requestTime", MODE_PRIVATE);
						    
						    SharedPreferences.Editor edit = pref.edit();
						    // Uses the class's simple name as the key in the requestTime
						    // preferences, the same key that onResume reads.
						    edit.putLong(this.getClass().getSimpleName(), lastRequestTime);
						    edit.commit();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							sqdb.endTransaction();
							sqdb.close();
						}
					}

					// This only updates the in-memory time; the stored time is written only in the
					// save branch above.
					lastRequestTime = System.currentTimeMillis();
					
					// Shows the list built from the new results; the progress dialog was already
					// dismissed above.
					refresh();
				}
				
				// The listener is removed here, once the definitions response arrives, and in
				// onPause; onResume adds it again.
				ServerManager.getSharedObject().listeners.remove(this);
			}
		}
	}

	@Override
	public void RequestLoading() {
		
	}

}
