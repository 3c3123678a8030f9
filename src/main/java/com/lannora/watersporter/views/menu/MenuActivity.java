/*
 * Shows a data-driven menu in a WebView and routes taps on its entries. On each resume,
 * RefreshMenu fills mMenuOptions from the SQLite cache when the device is offline or the last
 * fetch is under a day old, and otherwise asks the server through MenuOption.getMenuOptions.
 * RequestReturned stores the server reply in the database and records the fetch time. Either path
 * ends in LoadMenuWebView, which turns the options into HTML with an XSLT asset. The
 * onResume/onPause pair adds and removes this activity as a listener on the ServerManager and
 * LannoraImageManager singletons.
 */
package com.lannora.watersporter.views.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.text.format.DateUtils;

import com.lannora.baseobjects.ActionEvent;
import com.lannora.baseobjects.ActionEventList;
import com.lannora.baseobjects.LannoraImageObject;
import com.lannora.baseobjects.MenuOption;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.managers.CommunicationManager;
import com.lannora.businesslogic.managers.DatabaseManager;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.POIManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;
import com.lannora.watersporter.XSLT;
import com.lannora.watersporter.views.login.LoginActivity;
import com.lannora.watersporter.views.settings.MapMarkerSettings;
import com.lannora.watersporter.views.settings.UserSettingsActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MenuActivity extends LannoraActivity implements ServerListener, AdapterView.OnItemClickListener, LannoraImageManager.ImageListener
{
	/**
	 * Options currently shown. Once filled, RefreshMenu skips both the cache and the server, so a
	 * later resume reuses this list.
	 */
	protected ArrayList<MenuOption> mMenuOptions = new ArrayList<MenuOption>();
	private final static byte DIALOG_LOGIN = 1;
	WebView menuWebView;
	/**
	 * True when this screen shows the children of a parent option. It keeps the three static
	 * entries off submenus.
	 */
	boolean subMenu = false;
	ProgressDialog mProgressDialog;
	/**
	 * Time in epoch milliseconds of the last successful fetch, kept in the "requestTime"
	 * preferences under this class's simple name. A value of 0 means no fetch has been recorded.
	 */
	private long lastRequestTime;
	
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	selectedTab = 3;
    	
    	menuWebView = new WebView(this);
		mProgressDialog = new ProgressDialog(this);
		menuWebView.getSettings().setJavaScriptEnabled(true);
		menuWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    	
    	// These calls make sure the cache tables exist before RefreshMenu or RequestReturned read
    	// or write them.
    	MenuOption mo = new MenuOption();
    	mo.createTable(this);
    	ActionEvent ae = new ActionEvent();
    	ae.createTable(this);
		System.out.println("Oncreate");
		
		String lang = Locale.getDefault().getLanguage();
		System.out.println("language: "+lang);
		
		// The user agent string is replaced by the bare language code, for example "en".
		menuWebView.getSettings().setUserAgentString(lang);
		// Returning true consumes long presses, so the WebView shows no long-press handling of its
		// own.
		menuWebView.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                return true;
            }
        });
		menuWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Log.e("menuOptionClick", url);
				// Each link clicked in the rendered menu is handed to POIManager, which decides
				// whether the WebView should load it.
				return POIManager.getSharedObject(MenuActivity.this).shouldOverrideUrlLoading(view, url);
			}
			@Override 
			public void onLoadResource(WebView v, String url)
			{
				System.out.println("loading:"+url);
				super.onLoadResource(v, url);
			}
			@Override
			public void onReceivedError(WebView v, int errorCode, String description, String failingUrl)
			{
				// Both error and finish dismiss the dialog opened by RefreshMenu. Setting the
				// field to null keeps a second callback from dismissing it again.
				if(mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;					
				}
				System.err.println("WebviewError: "+description+":"+errorCode+":"+failingUrl);
				super.onReceivedError(v, errorCode, description, failingUrl);
			}
			
			@Override
			public void onPageFinished(WebView v, String url)
			{
				System.out.println("done loading...");
				if(mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;					
				}
				super.onPageFinished(v, url);
			}
		});
		
		setContentView(menuWebView);
    }
    
    private void LoadMenuWebView()
    {
    	// With nothing to show, the WebView keeps whatever it already displays.
    	if(mMenuOptions == null || mMenuOptions.isEmpty())
    		return;
    	
    	StringBuilder menuXml = new StringBuilder();
    	menuXml.append("<?xml-stylesheet type='text/xsl' href='menu.xslt' ?>");
    	menuXml.append("<xml>");
    	for (MenuOption menuOption : mMenuOptions)
    	{
    		System.out.println("option:"+menuOption.Title+"-"+menuOption.Id);
			menuXml.append(menuOption.serialize());
		}
    	
    	menuXml.append("</xml>");
    	
    	String menuContent = null;
    	
		try {
			// If the transform throws, menuContent stays null and that null is passed to the
			// WebView.
			menuContent = XSLT.parseHtml(menuXml.toString(), getAssets().open("menu.xslt"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
    	// The asset base URL lets relative references in the generated page resolve to files under
    	// the app's assets.
    	menuWebView.loadDataWithBaseURL("file:///android_asset/",
    			menuContent,
                "text/xml", "utf-8", null);
    }
    
   	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true)
			.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
				}
		});
		
		AlertDialog alert = null;
		
		// DIALOG_LOGIN is the only id handled here, so any other id returns null.
		switch (id) {
		case DIALOG_LOGIN:
			builder.setMessage(R.string.Login_First);
			builder.setPositiveButton(getResources().getString(R.string.Login), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
								Intent i = new Intent(MenuActivity.this, LoginActivity.class);
    							startActivity(i);
				}
			});
			alert = builder.create();
			break;
		}
		return alert;
	}

	@Override
	public void onPause()
	{
		// This mirrors the registration in onResume, so callbacks stop while the activity is not
		// in the foreground.
		ServerManager.getSharedObject().listeners.remove(this);
		LannoraImageManager.getSharedObject(this).listeners.remove(this);
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onPause();
	}

	public void onResume()
	{
		System.out.println("onResume");

		LannoraImageManager.getSharedObject(this).listeners.add(this);
		ServerManager.getSharedObject().listeners.add(this);
		
		RefreshMenu();
		
		super.onResume();
	}

	private void RefreshMenu() {
		SharedPreferences requestTime = getSharedPreferences("requestTime", MODE_PRIVATE);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.show(1, getResources().getString(R.string.Loading_Menu));
		lastRequestTime = requestTime.getLong(getClass().getSimpleName(), 0);
		
		// An ObjectId of 0, or no extra at all, means the top-level menu. onItemClick passes the
		// parent's Id when it opens a submenu.
		long parentId = this.getIntent().getLongExtra("ObjectId", 0);
		MenuOption mo = new MenuOption();
		mo.Tag = "MenuActivity";
		if(mMenuOptions.isEmpty()){
			
			ArrayList<MenuOption> dbList=null;
			try {
				System.out.println("test123...");
				// use the cached menu when offline or when it was fetched less than a day ago
				if(!CommunicationManager.isOnline(this) || System.currentTimeMillis()-lastRequestTime<DateUtils.DAY_IN_MILLIS)
					dbList = mo.getFromDb(this, "ParentMenuOptionId = ?", new String[]{""+parentId});
				if(dbList != null){
					for (MenuOption m : dbList) {
						// An ActionEventListId of 0 marks an option with no actions, so no event
						// lookup is made for it.
						if(m.ActionEventListId != 0){
							ActionEvent action = new ActionEvent();
							m.ActionEventList = new ActionEventList();
							m.ActionEventList.ActionEvents = action.getFromDb(this, "ActionEventListId = ?", new String[]{""+m.ActionEventListId});
						}
					}
				}
				
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
			}
			
			// An empty cache result leaves the list empty, so the server request below runs
			// instead.
			if(dbList != null && !dbList.isEmpty())
				mMenuOptions = dbList;
		}
		
		if(!mMenuOptions.isEmpty())
        	LoadMenuWebView();
		else
    	{
   			// The reply comes back asynchronously through RequestReturned or RequestFailed.
   			if(parentId == 0)
   				mo.getMenuOptions();
   			else{
   				subMenu = true;
   				mo.getMenuOptions(String.valueOf(parentId));
   			}
   				
    	}
	}
	
	/**
	 * The ids -1, -2 and -3 stand for local screens and are mapped to activities in onItemClick.
	 * They are added only after the saves in RequestReturned, so they are never written to the
	 * database.
	 */
	private void addStaticMenuOptions()
	{
		MenuOption moact = new MenuOption();
		moact.Id = -1;
		moact.Title = getResources().getString(R.string.Activity);
		mMenuOptions.add(moact);
		MenuOption mofr = new MenuOption();
		mofr.Id = -2;
		mofr.Title = getResources().getString(R.string.Map_markers);
		mMenuOptions.add(mofr);
		MenuOption mosett = new MenuOption();
		mosett.Id = -3;
		mosett.Title = getResources().getString(R.string.User_settings);
		mMenuOptions.add(mosett);
	}

	public void RequestReturned(ServerRequest r) {
		// These checks pick out the menu reply that RefreshMenu tagged "MenuActivity" from other
		// traffic on the shared ServerManager.
		if(r.objectName == "MenuOption" && r.methodName == "getMenuOptions" && ((XMLObject)r.deserializer).Tag == "MenuActivity")
		{
			mMenuOptions.clear();
			ArrayList<MenuOption> newMenuOptions = (ArrayList<MenuOption>)r.result;
			SQLiteDatabase sqdb = DatabaseManager.getSharedObject(this).getWritableDatabase();
			// All options and their action events are saved in one transaction. If any save
			// throws, endTransaction without setTransactionSuccessful rolls the whole batch back.
			sqdb.beginTransaction();
			try{
				for(MenuOption menuOption : newMenuOptions){
					menuOption.Save(sqdb);
					for(ActionEvent actionEvent : menuOption.ActionEventList.ActionEvents){
						actionEvent.Save(sqdb);
					}
					mMenuOptions.add(menuOption);
				}
				sqdb.setTransactionSuccessful();
				// The fetch time is stored only after every save succeeds, so a failed save leaves
				// the next resume fetching again.
				lastRequestTime = System.currentTimeMillis();
				SharedPreferences requestTime = getSharedPreferences("requestTime", MODE_PRIVATE);
				SharedPreferences.Editor editor = requestTime.edit();
				editor.putLong(this.getClass().getSimpleName(), lastRequestTime);
				editor.commit();
				
				if(!subMenu)
					addStaticMenuOptions();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				sqdb.endTransaction();
			}
			// This runs even when saving failed, showing whatever options were added before the
			// exception.
			LoadMenuWebView();
			// After the one expected reply, the listener is removed until the next onResume adds
			// it again.
			ServerManager.getSharedObject().listeners.remove(this);
		}
	}

	public void RequestFailed(ServerRequest r) {
		if(r.objectName == "MenuOption" && r.methodName == "getMenuOptions")
    	{
			// The dialog is dismissed for any failed MenuOption.getMenuOptions request, whatever
			// its tag.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if(((XMLObject)r.deserializer).Tag == "MenuActivity")
			{
				if(!subMenu)
					addStaticMenuOptions();
				
				ServerManager.getSharedObject().listeners.remove(this);
			}
    	}
	}

	public void RequestLoading() {
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// The list position is used directly as an index into mMenuOptions.
		MenuOption selectedMo = mMenuOptions.get(position);
		// Entries with children open a new instance of this activity, with the option's Id as the
		// parent for RefreshMenu.
		if(selectedMo.ChildCount > 0)
		{
			Intent menuIntent = new Intent(this, MenuActivity.class);
			menuIntent.putExtra("ObjectId", selectedMo.Id);
			startActivity(menuIntent);
		}
		else if(selectedMo.Id < 0)
		{
			// A RoleId of 0 is treated as not logged in. Any static entry then shows the login
			// prompt instead of its screen.
			if(SessionManager.getSharedObject().user.RoleId == 0)
			{
				showDialog(DIALOG_LOGIN);
			}
			else if(selectedMo.Id == -1)
			{
				Intent activityIntent = new Intent(this, com.lannora.watersporter.views.menu.ActivityActivity.class);
    			startActivity(activityIntent);
			}
			else if(selectedMo.Id == -2)
			{
				Intent mapMarkerIntent = new Intent(this, MapMarkerSettings.class);
    			startActivity(mapMarkerIntent);
			}
			else if(selectedMo.Id == -3)
			{
				Intent userSetting = new Intent(this, UserSettingsActivity.class);
    			startActivity(userSetting);
			}
		}
		else if(selectedMo.ActionEventList != null)
		{
			POIManager.getSharedObject(this).handleClickEvent(selectedMo.ActionEventList.ActionEvents, MenuActivity.this, selectedMo.Title);
		}
	}

	public void ImageReturned(Bitmap bitmap, LannoraImageObject lannoraImage) {
	}
}
