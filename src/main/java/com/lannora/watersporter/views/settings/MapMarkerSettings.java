/*
 * Lists POI categories as map-marker settings. A row with children opens another MapMarkerSettings
 * for that category, and tapping a leaf row turns it on or off on the server through
 * UserPOICategory. onResume shows a login prompt while RoleId is 0. Otherwise it registers the
 * server and image listeners and asks for the children of the current parent (0 for the top
 * level). RequestReturned replaces the shared list the adapter reads, and each image arrival
 * redraws the rows.
 */
package com.lannora.watersporter.views.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.baseobjects.LannoraImageObject;
import com.lannora.baseobjects.POICategory;
import com.lannora.baseobjects.UserPOICategory;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.CommunicationManager;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;
import com.lannora.watersporter.views.login.LoginActivity;

import java.util.ArrayList;

public class MapMarkerSettings extends LannoraActivity implements ServerListener, AdapterView.OnItemClickListener, LannoraImageManager.ImageListener {

	private ListView markerSettingList;
	private MapMarkerAdapter mapmarkerAdapter;
	/**
	 * Taken from the "poiCategoryId" extra; 0 means the top level.
	 */
	private int currentParentPOICategory;
	/**
	 * Read directly by the adapter, and row positions index into it; replies refill this same
	 * instance rather than replacing it.
	 */
	private ArrayList<POICategory> poiCategories = new ArrayList<POICategory>();
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.selectedTab = 3;
		setContentView(R.layout.a_mapmarker_setting);
		markerSettingList = (ListView) findViewById(R.id.markersettingList);
		progressDialog = new ProgressDialog(this);
		mapmarkerAdapter = new MapMarkerAdapter(this);
		markerSettingList.setAdapter(mapmarkerAdapter);
		markerSettingList.setClickable(true);
		markerSettingList.setItemsCanFocus(false);
		POICategory cat = new POICategory();
		// Makes sure the POICategory table exists before any category work.
		cat.createTable(this);
		markerSettingList.setOnItemClickListener(this);
	}

	/**
	 * A category with ChildCount above 0 opens a new instance with its Id as a long extra, which
	 * onResume reads with getLong; a leaf row flips IsSelected, and the visible checkbox state
	 * decides between delete and set.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
		POICategory poiCategory = this.poiCategories.get(position);
		CheckBox checkbox = (CheckBox) view.findViewById(R.id.category_image);
		if (poiCategory.ChildCount > 0) {
			Intent sameActivity = new Intent(MapMarkerSettings.this,MapMarkerSettings.class);
			sameActivity.putExtra("poiCategoryId", poiCategory.Id);
			startActivityForResult(sameActivity, 0);
		} else {
			// Flipped locally right away so later adapter redraws show the new state.
			poiCategory.IsSelected = !poiCategory.IsSelected;
			UserPOICategory request = new UserPOICategory();
			
			// Checked means the marker is on now, so the tap deletes it; unchecked sets it; the
			// box is flipped before the server answers.
			if (checkbox.isChecked()) {
				System.out.println("Map marker deleted...");
				progressDialog.show(1, getResources().getString(R.string.Deleting_MapMarkers));
				checkbox.setChecked(false);

				request.deleteUserPOICategory((String.valueOf(poiCategory.Id)));
			} else {
				System.out.println("Map marker selected...");
		        progressDialog.show(1, getResources().getString(R.string.Saving_MapMarkers));
				checkbox.setChecked(true);
				request
						.setUserPOICategory((String.valueOf(poiCategory.Id)));
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void RequestLoading() {
	}

	@Override
	public void RequestReturned(ServerRequest r) {
		// Replies are told apart by object and method name, and every matched reply closes the
		// dialog.
		if (r.objectName == "POICategory" && r.methodName == "getPOICategories") {
			progressDialog.dismiss();
			ArrayList<POICategory> poiCategoriesResult = (ArrayList<POICategory>) r.result;
			// Clearing and refilling keeps the list instance the adapter holds.
			poiCategories.clear();				
			poiCategories.addAll(poiCategoriesResult);				
			mapmarkerAdapter.notifyDataSetChanged();

		} else if (r.objectName == "UserPOICategory"
				&& r.methodName == "setUserPOICategory") {
			System.out.println("Server done setting category");
			progressDialog.dismiss();

		} else if (r.objectName == "UserPOICategory" && r.methodName == "deleteUserPOICategory") {
			progressDialog.dismiss();
		}
	}

	@Override
	public void RequestFailed(ServerRequest r) {
		// A failure only closes the dialog, and the list keeps its previous rows.
		if (r.objectName == "POICategory" && r.methodName == "getPOICategories") {
			progressDialog.dismiss();
		} else if (r.objectName == "UserPOICategory" && r.methodName == "setUserPOICategory") {
			progressDialog.dismiss();
		} else if (r.objectName == "UserPOICategory" && r.methodName == "deleteUserPOICategory") {
			progressDialog.dismiss();
		}
	}
	@Override
	public void onPause() {
		// Both listeners are removed here and added back in onResume only when a user is logged
		// in.
		ServerManager.getSharedObject().listeners.remove(this);
		LannoraImageManager.getSharedObject(this).listeners.remove(this);
		super.onPause();
	}
	@Override
	public void onResume() {
		// Present login view if not logged in
		if(SessionManager.getSharedObject().user.RoleId == 0)
		{
			// The login layout replaces the content, while markerSettingList still refers to the
			// detached list.
			setContentView(R.layout.loginmessage);
			Button btnLogin = (Button)findViewById(R.id.btnLogin);
			btnLogin.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {					
					startActivity(new Intent(MapMarkerSettings.this, LoginActivity.class));
				}
	    	});
		}
		else
		{
			// Back from logging in: the list takes the place of the login view again.
			if (findViewById(R.id.markersettingList) == null) {
				((ViewGroup) markerSettingList.getParent()).removeView(markerSettingList);
				// The list must first leave its old parent, because Android rejects adding a view
				// that already has a parent; it then becomes the whole content view.
				setContentView(markerSettingList);
			}
			ServerManager.getSharedObject().listeners.add(this);
			LannoraImageManager.getSharedObject(this).listeners.add(this);
	        if (!CommunicationManager.isOnline(this)) {
	            showDialog(DIALOG_NO_INTERNET);
	        } else {
	        	progressDialog.show(1, getResources().getString(R.string.Loading_MapMarkers));
	        	
				try {
					// Example: extra 15 requests "15"; a launch without extras makes getExtras()
					// return null, and the catch falls back to the top level "0".
					currentParentPOICategory = (int) getIntent().getExtras().getLong("poiCategoryId");
	
					// Get the main categories
					if (currentParentPOICategory == 0) {
						new POICategory().getPOICategories("0");
						// Get the submenu
					} else {
						POICategory poiCategory = new POICategory();
						poiCategory.getPOICategories(String.valueOf(currentParentPOICategory));
					}
				} catch (Exception e) {
					new POICategory().getPOICategories("0");
	
				}
	        }			
		}
		
		super.onResume();
	}
	
	@Override
	public void ImageReturned(Bitmap bitmap, LannoraImageObject image) {
		// Any image arrival redraws all rows so getImageById can supply icons that were not loaded
		// before.
		mapmarkerAdapter.notifyDataSetChanged();
	}

	/**
	 * Rows come from the activity's poiCategories; getItem and getItemId both return the position.
	 */
	private static class MapMarkerAdapter extends BaseAdapter {
		private MapMarkerSettings activity;
		public MapMarkerAdapter(MapMarkerSettings c) {
			this.activity = c;
		}
		public int getCount() {
			return activity.poiCategories.size();
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			POICategory poiCategory = activity.poiCategories.get(position);

			View myView;
			// A recycled row is reused and only inflated when none is given.
			if (convertView == null) {
				LayoutInflater mInflater = activity.getLayoutInflater();
				myView = mInflater.inflate(R.layout.a_mapmarker_settingitem,
						null);
			} else {
				myView = convertView;
			}

			ImageView titleLogo = (ImageView) myView
					.findViewById(R.id.markersetting_image);
			TextView title = (TextView) myView
					.findViewById(R.id.markersetting_text);
			title.setText(poiCategory.Title);
			
			CheckBox category = (CheckBox) myView
					.findViewById(R.id.category_image);
			// Not clickable, so taps go to the list's onItemClick, which drives the toggle.
			category.setClickable(false);

			ImageView moreIndicator = (ImageView) myView
					.findViewById(R.id.more_indicator);

			// The icon is looked up on every draw; ImageReturned triggers a redraw once it loads.
			Bitmap photoData = LannoraImageManager.getSharedObject(activity).getImageById(poiCategory.LannoraImageIdMenuIcon); 
			
			if (photoData != null) {
				titleLogo.setImageBitmap(photoData);
			}
			
			// Both visibilities are set on each pass because a recycled row may have shown either
			// kind.
			if (poiCategory.ChildCount > 0) {
				category.setVisibility(View.GONE);
				moreIndicator.setVisibility(View.VISIBLE);
				
			} else {
				category.setVisibility(View.VISIBLE);
				moreIndicator.setVisibility(View.GONE);
				
				// The checked state is set both ways so a recycled row never keeps an old state.
				if (poiCategory.IsSelected){
					category.setChecked(true);
				} else {
					category.setChecked(false);
				}

			}

			return myView;

		}
	};
}
