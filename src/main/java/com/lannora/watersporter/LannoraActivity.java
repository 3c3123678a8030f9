/*
 * Serves as the base for the app's screens. onCreate starts LannoraService if it is not running,
 * configures and loads the shared SettingsManager, starts location and communication updates when
 * background service is on, and touches the shared image and type managers. A static count of live
 * activities switches LocationManager between a frequent mode while any activity exists and a slow
 * mode once all are destroyed. setContentView wraps every layout with a tab bar whose buttons,
 * with the options menu, navigate between screens.
 */
package com.lannora.watersporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lannora.baseobjects.POICategory;
import com.lannora.baseobjects.User;
import com.lannora.businesslogic.LannoraService;
import com.lannora.businesslogic.managers.CommunicationManager;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.LocationManager;
import com.lannora.businesslogic.managers.POIManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.businesslogic.managers.TypeManager;
import com.lannora.watersporter.views.login.LoginActivity;
import com.lannora.watersporter.views.settings.UserSettingsActivity;

public abstract class LannoraActivity extends Activity implements View.OnClickListener {
	public static final int LOGIN_ACTIVITY_RESULT = 291;

	/**
	 * Subclasses that want no tab bar set this to false before calling setContentView, the only
	 * place it is read.
	 */
	protected boolean showTabbar = true;
	private static final int MENU_EXIT = 1000;
	private static final int MENU_SETTINGS = 1001;
	private static final int MENU_LOGIN = 1002;

	/**
	 * Static, so the login screen opens automatically at most once per process, on the first
	 * resume that finds RoleId 0, whichever activity that is.
	 */
	private static boolean	firstTime	= true;

	// set static int that counts alive activities, request location data
	// correspondingly
	private static int aliveActvities = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Has to run before any content is set, so it comes before subclasses call setContentView
		// after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (LannoraService.isRunning() == false) {
			this.startService(new Intent(this, LannoraService.class));
		}

		SettingsManager settings = SettingsManager.getSharedObject();
		settings.appId = "YOUR_APP_ID";

		settings.isTesting = false;
		POIManager.INTENT_PACKAGE = "com.lannora.watersporter.";

		settings.load(this);

		if (settings.backgroundService) {
			LocationManager.getSharedObject(this).startUpdating();

			CommunicationManager communication = CommunicationManager.getSharedObject();
			communication.startUpdating();
		}

		LannoraImageManager.getSharedObject(this);

		TypeManager.getSharedObject(this);

		SettingsManager.getSharedObject().load(this);

		// if this is first alive activity: request location data with higher accuracy
		if (aliveActvities == 0)
			LocationManager.getSharedObject(this).setAccuracy(15,
					1000 * 60 * 1); // 1 min / 60 sec

		// Matched by a decrement in onDestroy; the check above runs before this increment, so only
		// the first live activity sets the value 15 with a 60,000 ms interval.
		aliveActvities++;

	}

	public final int DIALOG_NO_INTERNET = 673;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Built when the dialog is shown with DIALOG_NO_INTERNET; its OK button finishes this
		// activity, and other ids go to the platform.
		if (id == DIALOG_NO_INTERNET) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(R.string.no_network_connection);
			alertDialogBuilder.setTitle("Internet");

	        alertDialogBuilder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog,int which) {
	        		LannoraActivity.this.finish();
	        	}
	    	});

	        dialog = alertDialogBuilder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// unregister location listener if no more alive activities
		aliveActvities--;
		// Once no activity is alive, the value goes back to 100 with a 1000*60*30 = 1,800,000 ms
		// interval.
		if (aliveActvities == 0)
			LocationManager.getSharedObject(this).setAccuracy(100,
					1000 * 60 * 30); // 30 mins / 1800 sec
	}

	// Gehe zu Login Seite, wenn die SessionMgr der App noch nicht verwendelt ist.
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Launched with request code 0, and onActivityResult only forwards to super, so the login
		// outcome is not read here; the User and POICategory calls run right after the launch, not
		// after login ends.
		if (SessionManager.getSharedObject().user.RoleId == 0 && firstTime) {
			this.startActivityForResult(new Intent(this, LoginActivity.class), 0);
			firstTime = false;
			
			{
				User user = new User();
				user.getUser();
						
				POICategory poi = new POICategory();
				poi.createTable(this);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected Button buttonMap;
	protected Button buttonFriends;
	protected Button buttonMessages;
	protected Button btnNext2Me;
	protected int selectedTab;

	@Override
	public void setContentView(View view) {

		// Every content view, from either overload, ends up wrapped in this RelativeLayout.
		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		layout.addView(view, layoutParams);

		if (showTabbar) {
			float scale = this.getResources().getDisplayMetrics().density;
			// Pushes the content down 55 dp converted to pixels with rounding, leaving room for
			// the tab bar: at density 2.0, 55*2.0+0.5 = 110.5 gives 110 px.
			layoutParams.setMargins(0, (int)(55 * scale + 0.5f), 0, 0);
			view.setLayoutParams(layoutParams);

			RelativeLayout overlay = new RelativeLayout(this);

		    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    inflater.inflate(R.layout.tabbar, overlay);

			RelativeLayout.LayoutParams overlayParms = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);


			// Added after the content and brought to front so the bar draws on top of it.
			layout.addView(overlay, overlayParms);
			overlay.bringToFront();

			// selectedTab 0 to 3 highlights Map, Friends, Messages or Next2Me, and any other value
			// highlights none; all four buttons send clicks to onClick below.
			buttonMap = (Button) overlay.findViewById(R.id.btnMap);
			if (buttonMap != null && this.selectedTab == 0)
				buttonMap.setSelected(true);
			buttonMap.setOnClickListener(this);

			buttonFriends = (Button) overlay.findViewById(R.id.btnFriends);
			if (this.selectedTab == 1)
				buttonFriends.setSelected(true);
			buttonFriends.setOnClickListener(this);

			buttonMessages = (Button) overlay.findViewById(R.id.btnMessages);
			if (this.selectedTab == 2)
				buttonMessages.setSelected(true);
			buttonMessages.setOnClickListener(this);

			btnNext2Me = (Button) overlay.findViewById(R.id.btnNext2Me);
			if (this.selectedTab == 3)
				btnNext2Me.setSelected(true);
			btnNext2Me.setOnClickListener(this);

		}

		super.setContentView(layout);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The platform gets the item first; EXIT stops LannoraService and finishes only this
		// activity.
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
		case MENU_EXIT:
			this.stopService(new Intent(this, LannoraService.class));
			finish();
			return true;
		case MENU_SETTINGS:
			{
				Intent i = new Intent(this, UserSettingsActivity.class);
				startActivity(i);
			}
			return true;
		case MENU_LOGIN:
			{
				Intent i = new Intent(this, LoginActivity.class);
				startActivity(i);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(0, MENU_EXIT, 0, R.string.Exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		// The else belongs to the RoleId check: outside UserSettingsActivity, RoleId above 0 adds
		// Settings and any other RoleId adds Login, while UserSettingsActivity gets neither.
		if (!(this instanceof UserSettingsActivity))
			if (SessionManager.getSharedObject().user.RoleId > 0)
				menu.add(0, MENU_SETTINGS, 0, R.string.Settings).setIcon(android.R.drawable.ic_menu_preferences);
			else
				menu.add(0, MENU_LOGIN, 0, R.string.Login).setIcon(R.drawable.ic_menu_login);

		return super.onCreateOptionsMenu(menu);
	}

	public LannoraActivity() {
		super();
	}

	public void setContentView(int layoutResId) {

		LinearLayout layout = new LinearLayout(this);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into a LinearLayout and passing it on gives resource layouts the same tab bar
		// wrapping as views.
		inflater.inflate(layoutResId, layout);

		this.setContentView(layout);
	}

	@Override
	public void onClick(final View v) {
		// Map
		if (v == buttonMap) {
			final Intent intent = new Intent(this, com.lannora.watersporter.views.map.MapActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);

		// Friends
		} else if (v == buttonFriends) {
			final Intent intent = new Intent(this, com.lannora.watersporter.views.friends.FriendsActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);

		// Messages
		} else if (v == buttonMessages) {
			final Intent intent = new Intent(this, com.lannora.watersporter.views.messages.MessageListActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);

		// Next2me
		} else if (v == btnNext2Me) {
			final Intent intent = new Intent(this, com.lannora.watersporter.views.menu.MenuActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}
}
