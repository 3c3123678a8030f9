/*
 * Shows one activity, chosen by the ObjectId extra, and lets the user switch "show on map" and
 * "show in ticker". The activity is looked up in the shared LannoraActivityManager set that the
 * list screen fills. Each checkbox change updates the in-memory Activity at once and sends a set
 * or delete request. The progress dialog is shown for each request. It is dismissed when any of
 * the four UserActivity requests returns or fails, and a failure changes nothing else. The ticker
 * option can be changed only while the map option is on.
 */
package com.lannora.watersporter.views.menu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannora.baseobjects.Activity;
import com.lannora.baseobjects.LannoraImageObject;
import com.lannora.baseobjects.UserActivity;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.LannoraActivityManager;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;

import java.util.HashSet;

public class ActivityDetailActivity extends LannoraActivity implements ServerListener, LannoraImageManager.ImageListener {

	com.lannora.watersporter.ProgressDialog progressDialog;

	CheckBox checkShowOnMap;
	CheckBox checkShowInTicker;
	ImageView imageActivity;

	Activity currentActivity;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedTab = 3;
		setContentView(R.layout.a_activitydetail);
		checkShowOnMap = (CheckBox) findViewById(R.id.checkShowOnMap);
		checkShowInTicker = (CheckBox) findViewById(R.id.checkShowInTicker);
		progressDialog = new com.lannora.watersporter.ProgressDialog(this);
		// A missing extra gives 0. If no activity in the set has the Id, currentActivity stays
		// null, the views keep their layout defaults and both change handlers return without doing
		// anything.
		long activityId = getIntent().getLongExtra("ObjectId", 0);
		HashSet<Activity> activities = LannoraActivityManager.getSharedObject(this).activities;
		for (Activity a : activities) {
			if (a.Id == activityId) {
				currentActivity = a;
				break;
			}
		}
		if (currentActivity != null) {
			TextView labelActivityName = (TextView) findViewById(R.id.labelActivityName);
			labelActivityName.setText(currentActivity.Title);
			checkShowOnMap.setChecked(currentActivity.IsSelected);
			if (!currentActivity.IsSelected) {
				checkShowInTicker.setEnabled(false);
			}
			checkShowInTicker.setChecked(currentActivity.DisplayInTicker);
			// imageActivity is assigned only when an activity was found; ImageReturned checks
			// currentActivity first, so it never touches the view when it is unassigned.
			imageActivity = (ImageView) findViewById(R.id.imageActivity);
			Bitmap logo = LannoraImageManager.getSharedObject(this).getImageById(
					currentActivity.LannoraImageObjectIdActivityLogo);
			if (logo != null) {
				imageActivity.setImageBitmap(logo);
			}
			TextView labelActivityDescription = (TextView) findViewById(R.id.labelActivityDescription);
			labelActivityDescription.setText(currentActivity.Description);
		}

	}

	@Override
	public void onPause() {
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

	public void onChangeMap(View view) {
		if (currentActivity == null) {
			return;
		}
		// When the checkbox itself is clicked it has already toggled, so isChecked is the new
		// state. A click on the row leaves it unchanged, so the value is inverted below. Example:
		// the box is checked and the row is tapped, so true becomes false, the box clears and the
		// delete path runs.
		boolean isChecked = checkShowOnMap.isChecked();
		// a click on the surrounding row toggles the checkbox manually
		if (view instanceof ViewGroup) {
			isChecked = isChecked ? false : true;
			checkShowOnMap.setChecked(isChecked);
		}
		currentActivity.IsSelected = isChecked;
		if (!isChecked) {
			progressDialog.show(1, getResources().getString(R.string.Deleting_Activities));
			UserActivity deleteRequest = new UserActivity();
			deleteRequest.deleteUserActivity(String.valueOf(currentActivity.Id));
			checkShowInTicker.setEnabled(false);
			// Turning the map off also drops the ticker flag and sends a second request. Both
			// share one progress dialog, so the first reply to come back dismisses it.
			if (currentActivity.DisplayInTicker) {
				currentActivity.DisplayInTicker = false;
				checkShowInTicker.setChecked(false);
				UserActivity tickerDeleteRequest = new UserActivity();
				tickerDeleteRequest.deleteTickerActivity(String.valueOf(currentActivity.Id));
			}
		} else {
			progressDialog.show(1, getResources().getString(R.string.Saving_Activities));
			UserActivity saveRequest = new UserActivity();
			saveRequest.setUserActivity(String.valueOf(currentActivity.Id));
			checkShowInTicker.setEnabled(true);
		}
	}

	public void onChangeTicker(View view) {
		// Ticker changes are ignored unless the activity is on the map, which also covers row
		// clicks that bypass the disabled checkbox.
		if (currentActivity != null && currentActivity.IsSelected) {
			boolean isChecked = checkShowInTicker.isChecked();
			if (view instanceof ViewGroup) {
				isChecked = isChecked ? false : true;
				checkShowInTicker.setChecked(isChecked);
			}
			currentActivity.DisplayInTicker = isChecked;
			if (!isChecked) {
				progressDialog.show(1, getResources().getString(R.string.Deleting_Activities));
				UserActivity deleteRequest = new UserActivity();
				deleteRequest.deleteTickerActivity(String.valueOf(currentActivity.Id));
			} else {
				progressDialog.show(1, getResources().getString(R.string.Saving_Activities));
				UserActivity saveRequest = new UserActivity();
				saveRequest.setTickerActivity(String.valueOf(currentActivity.Id));
			}
		}
	}

	public void RequestReturned(ServerRequest r) {
		if (r.objectName == "UserActivity") {
			if (r.methodName == "setUserActivity" || r.methodName == "deleteUserActivity"
					|| r.methodName == "setTickerActivity" || r.methodName == "deleteTickerActivity") {

				// The same four methods are matched in RequestFailed, so the dialog closes whether
				// the request succeeds or fails.
				progressDialog.dismiss();

			}
		}
	}

	public void RequestFailed(ServerRequest r) {
		if (r.objectName == "UserActivity") {
			if (r.methodName == "setUserActivity" || r.methodName == "deleteUserActivity"
					|| r.methodName == "setTickerActivity" || r.methodName == "deleteTickerActivity") {

				progressDialog.dismiss();

			}
		}
	}

	public void RequestLoading() {
	}

	@Override
	public void ImageReturned(Bitmap bitmap, LannoraImageObject image) {
		// Only the bitmap whose Id matches this activity's logo is shown; other images loaded by
		// the cache are ignored.
		if (currentActivity != null && image.Id == currentActivity.LannoraImageObjectIdActivityLogo) {
			imageActivity.setImageBitmap(bitmap);
		}
	}

}
