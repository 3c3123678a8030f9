/*
 * Lists POIs near a point. onCreate reads lat, lon and radius from the intent extras, shows a
 * progress dialog and sends a getPOIsGroupedNearby request tagged "POIListActivity".
 * RequestReturned replaces the pois list with the matching result and refreshes the adapter, and
 * RequestFailed only dismisses the dialog. The adapter reads pois straight from the activity, row
 * icons come from LannoraImageManager, and each ImageReturned redraws the whole list. Tapping a
 * row passes that POI's action events to POIManager.
 */
package com.lannora.watersporter.views.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.baseobjects.LannoraImageObject;
import com.lannora.baseobjects.POI;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.base.XMLObject;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.POIManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;

import java.util.ArrayList;

public class POIListActivity extends LannoraActivity implements ServerListener, AdapterView.OnItemClickListener, LannoraImageManager.ImageListener{
	private ProgressDialog progressDialog;
	private POIAdapter poiAdapter;
	private ListView poiList;
	/**
	 * Shared with the adapter; list positions index straight into it.
	 */
	public ArrayList<POI> pois;
	
	public POIListActivity(){
		pois = new ArrayList<POI>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	selectedTab = 0;

		setContentView(R.layout.a_poilist);
		
		// Initialize the values
		double lat = getIntent().getExtras().getDouble("lat");
		double lon = getIntent().getExtras().getDouble("lon");
		long radius = getIntent().getExtras().getLong("radius");
		// Enforces a minimum radius of 15: a requested 5, or a missing key read as 0, becomes 15.
		if (radius < 15) radius = 15;
		
		progressDialog = new ProgressDialog(this);

		poiList = (ListView)findViewById(R.id.poiList);
		poiAdapter = new POIAdapter(this);
		poiList.setAdapter(poiAdapter);
		poiList.setOnItemClickListener(this);
		
		ServerManager.getSharedObject().listeners.add(this);

	    progressDialog.show(1,getString(R.string.Loading_POI));
	    POI poiRequest = new POI();
		// The tag lets the request callbacks pick out results meant for this screen.
		poiRequest.Tag = "POIListActivity";
		// Arguments go in the order longitude, latitude, radius, all as strings.
		poiRequest.getPOIsGroupedNearby(String.valueOf(lon), String.valueOf(lat), String.valueOf(radius));
		
		System.gc();
	}

	/**
	 * itemNumber indexes pois directly; a POI without an ActionEventList does nothing when tapped.
	 */
	public void onItemClick(AdapterView<?> poiList, View poiItem, int itemNumber, long id) {
		POI poiItemDetail = pois.get(itemNumber);
		if (poiItemDetail.ActionEventList != null){
			POIManager.getSharedObject(this).handleClickEvent(poiItemDetail.ActionEventList.ActionEvents,this,poiItemDetail.Title);
		}
	}

	private static class POIAdapter extends BaseAdapter {
		private POIListActivity activity;
		
        public POIAdapter(POIListActivity listActivity) {
        	activity = listActivity;
        }

		public int getCount() {
			return activity.pois.size();
		}

		/**
		 * Returns the position itself, not the POI; rows are looked up in pois instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Reuses convertView when given, so every field is set again for the new position,
		 * including the marker icon fetched by LannoraImageIdMarkerIcon.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View poiItem;
			POI poiDetail = activity.pois.get(position);
			if(convertView == null){
				poiItem = activity.getLayoutInflater().inflate(R.layout.a_poilist_item, null);
			}
			else {
				poiItem = convertView;
			}
			
			ImageView titleLogo = (ImageView)poiItem.findViewById(R.id.poilist_image);
			TextView title = (TextView)poiItem.findViewById(R.id.poilist_text);

			title.setText(poiDetail.Title);
			
			Bitmap photoData = LannoraImageManager.getSharedObject(activity).getImageById(poiDetail.LannoraImageIdMarkerIcon);
			titleLogo.setImageBitmap(photoData);
			return poiItem;
		}
	}

	
	@SuppressWarnings("unchecked")
	public void RequestReturned(ServerRequest r) {
		// Only the tagged getPOIsGroupedNearby result is used: the list is cleared and refilled,
		// the adapter is notified, and then the dialog is dismissed.
		if(r.objectName == "POI") {
			if(r.methodName == "getPOIsGroupedNearby") {
				ArrayList<POI> poiList = (ArrayList<POI>) r.result;
				if(((XMLObject)r.deserializer).Tag == "POIListActivity"){
					pois.clear();
					pois.addAll(poiList);
					poiAdapter.notifyDataSetChanged();
					progressDialog.dismiss();
				}
			}
		}
		
	}

	/**
	 * On failure the dialog is dismissed and the current list is kept.
	 */
	public void RequestFailed(ServerRequest r) {
		if(r.objectName == "POI") {
			if(r.methodName == "getPOIsGroupedNearby") {
				if(((XMLObject)r.deserializer).Tag == "POIListActivity"){
					progressDialog.dismiss();
				}
			}
		}
	}

	public void RequestLoading() {
	}
	
	@Override
	public void onPause() {
		// Both registrations are removed while paused and added back in onResume, so server and
		// image callbacks only arrive while the screen is in front.
		ServerManager.getSharedObject().listeners.remove(this);
		LannoraImageManager.getSharedObject(this).listeners.remove(this);
		super.onPause();
	}

	/*
	 * onResume
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		ServerManager.getSharedObject().listeners.add(this);
		LannoraImageManager.getSharedObject(this).listeners.add(this);
    }

	public void ImageReturned(Bitmap bitmap, LannoraImageObject image) {
		// Somewhere in the list some image has been loaded, might be us
		//TODO: This way all images in the list are reloaded when a new image loads, need to optimize this
		poiAdapter.notifyDataSetChanged();
		// Redraws the list view after the adapter has been told its rows changed.
		poiList.invalidate();
	}


}
