/*
 * Shows the list of activities fetched from the server and opens a detail screen for the one
 * tapped. onCreate shows a progress dialog and starts a getActivities request. The reply reaches
 * RequestReturned, which copies the result into the adapter's list and into the shared
 * LannoraActivityManager set, then redraws. Row icons come from the shared image cache, and each
 * image that arrives later triggers a full redraw. The server and image listeners are registered
 * only between onResume and onPause.
 */
package com.lannora.watersporter.views.menu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.baseobjects.Activity;
import com.lannora.baseobjects.LannoraImageObject;
import com.lannora.baseobjects.MenuOption;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.LannoraActivityManager;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;

import java.util.ArrayList;

public class ActivityActivity extends LannoraActivity implements ServerListener, AdapterView.OnItemClickListener,
		LannoraImageManager.ImageListener {

	ActivityAdapter ActivityAdapter;
	ListView ActivityList;
	/**
	 * Backing list for both the adapter rows and click positions; each successful getActivities
	 * reply clears and refills it, so rows never pile up across reloads.
	 */
	protected ArrayList<Activity> ActivityCategories = new ArrayList<Activity>();
	protected ArrayList<MenuOption> MenuOption = new ArrayList<MenuOption>();
	com.lannora.watersporter.ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedTab = 3;
		setContentView(R.layout.a_activityactivity);
		ActivityList = (ListView) findViewById(R.id.activityList);
		ActivityAdapter = new ActivityAdapter(this);
		ActivityList.setAdapter(ActivityAdapter);
		ActivityList.setClickable(true);
		ActivityList.setItemsCanFocus(true);
		progressDialog = new com.lannora.watersporter.ProgressDialog(this);
		progressDialog.show(1, getResources().getString(R.string.Loading_Activity));
		Activity request = new Activity();
		request.getActivities();
		ActivityList.setOnItemClickListener(this);
	}

	public void RequestReturned(ServerRequest r) {
		// Only the Activity/getActivities reply is acted on; any other request reported to this
		// listener is ignored and leaves the dialog as it is.
		if (r.objectName == "Activity" && r.methodName == "getActivities") {
			progressDialog.dismiss();
			@SuppressWarnings("unchecked")
			ArrayList<Activity> activities = (ArrayList<Activity>) r.result;
			ActivityCategories.clear();
			ActivityCategories.addAll(activities);
			// The shared set is refilled as well, because ActivityDetailActivity looks up the
			// tapped activity by Id in that set instead of receiving the object.
			LannoraActivityManager.getSharedObject(this).activities.clear();
			LannoraActivityManager.getSharedObject(this).activities.addAll(activities);
			ActivityAdapter.notifyDataSetChanged();
		}
	}

	public void RequestFailed(ServerRequest r) {
		if (r.objectName == "Activity" && r.methodName == "getActivities") {
			progressDialog.dismiss();
		}
	}

	public void RequestLoading() {
	}

	@Override
	public void onPause() {
		// Removing both listeners here, and adding them back in onResume, means replies or images
		// that arrive while the screen is paused are not handled by it.
		ServerManager.getSharedObject().listeners.remove(this);
		LannoraImageManager.getSharedObject(this).listeners.remove(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		ServerManager.getSharedObject().listeners.add(this);
		LannoraImageManager.getSharedObject(this).listeners.add(this);
		super.onResume();
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent i = new Intent(this, ActivityDetailActivity.class);
		// position indexes the same list that getCount and getView read, so row i always opens
		// element i.
		i.putExtra("ObjectId", ActivityCategories.get(position).Id);
		startActivity(i);
	}

	private static class ActivityAdapter extends BaseAdapter {

		ActivityActivity activity;

		public ActivityAdapter(ActivityActivity c) {
			activity = c;

		}

		public int getCount() {
			return activity.ActivityCategories.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Activity currentActivity = activity.ActivityCategories.get(position);
			View myView;
			if (convertView == null) {
				myView = activity.getLayoutInflater().inflate(R.layout.a_activityactivity_item, null);
			} else {
				myView = convertView;
			}
			ImageView activityImage = (ImageView) myView.findViewById(R.id.activity_image);
			TextView title = (TextView) myView.findViewById(R.id.activityactivity_text);
			title.setText(currentActivity.Title);
			// The bitmap returned is set even when it is null, which clears a recycled row's
			// previous icon; the row is filled in later through ImageReturned.
			Bitmap photoData = LannoraImageManager.getSharedObject(activity).getImageById(
					currentActivity.LannoraImageIdMenuIcon);
			activityImage.setImageBitmap(photoData);
			return myView;
		}
	}

	@Override
	public void ImageReturned(Bitmap bitmap, LannoraImageObject image) {
		// Any returned image redraws every row, and getView asks the cache again, so the icon
		// shows up once it is cached.
		ActivityAdapter.notifyDataSetChanged();
	}
}
