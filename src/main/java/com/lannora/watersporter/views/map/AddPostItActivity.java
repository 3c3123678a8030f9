/*
 * Lets the user write a short note and post it at their last known location. The send button
 * checks the text length and starts the save through PostIt, and the result arrives later through
 * the ServerListener callbacks. The activity joins ServerManager's listener list in onResume and
 * leaves it in onPause, so only a visible instance reacts to results. On success it refreshes the
 * shared FriendsMap if one exists and closes. On failure, and when no location is known at start,
 * it shows a dialog whose OK button also closes the activity.
 */
package com.lannora.watersporter.views.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lannora.baseobjects.PostIt;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.LocationManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;

public class AddPostItActivity extends Activity implements ServerListener {
	private static final int DIALOG_LOCATION_ERROR = 2;
	ProgressDialog progressDialog;
	EditText txtNotes;
	Button btnSend;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.a_addpostit);
		
		
		txtNotes = (EditText) findViewById(R.id.txtNotes);
		Typeface font = Typeface.createFromAsset(getAssets(), "MarkerFelt.ttf");
		TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
		lblTitle.setTypeface(font);
		txtNotes.setTypeface(font);
		
		progressDialog = new ProgressDialog(this);
		
		Location location = LocationManager.getSharedObject(this).lastLocation;
		if (location == null)
			showDialog(DIALOG_LOCATION_ERROR);
		
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Editable text = txtNotes.getText();
				
				// Accepted lengths are 6 to 200 characters inclusive: 5 characters shows the
				// too-short toast and 201 shows the too-long toast.
				if (text.length() < 6) {
					Toast.makeText(getApplicationContext(), R.string.Message_short, Toast.LENGTH_LONG).show();
				} else if (text.length() > 200) {
					Toast.makeText(getApplicationContext(), R.string.Message_long, Toast.LENGTH_LONG).show();
				} else {
					// The dialog stays up until RequestReturned or RequestFailed dismisses it.
					progressDialog.show(3, getResources().getString(R.string.Saving_PostIt));
					
					// The location is read again at send time instead of reusing the onCreate
					// value, so a fix obtained since then is used.
					Location location = LocationManager.getSharedObject(AddPostItActivity.this).lastLocation;
					PostIt postIt = new PostIt();
					
					// Coordinates are passed as decimal strings, latitude before longitude.
					postIt.createPostIt(text.toString(), "" + location.getLatitude(), "" + location.getLongitude());
				}
			}
		});
	}
	
	@Override
	public void RequestLoading() {}

	@Override
	public void RequestReturned(ServerRequest request) {
		// Only the savePostIt call on PostIt is handled; any other request reaching this listener
		// is ignored.
		if (request.objectName == "PostIt" && request.methodName == "savePostIt") {
			progressDialog.dismiss();
			// getSharedObject returns the most recently constructed map view, or null if none has
			// been built yet, so a refresh happens only when a map exists.
			FriendsMap map = FriendsMap.getSharedObject();
			if (map != null)
				map.updateMap();
			finish();
		}
	}

	@Override
	public void RequestFailed(ServerRequest request) {
		if (request.objectName == "PostIt" && request.methodName == "savePostIt") {
			progressDialog.dismiss();
			// A failed save reuses the location error dialog, so the user sees that message and
			// the activity finishes on OK.
			showDialog(DIALOG_LOCATION_ERROR);
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		// Without cancel, the OK button is the way out of the dialog, and it ends the activity.
		alertbox.setCancelable(false);
		
		switch (id) {
			case DIALOG_LOCATION_ERROR:
				alertbox.setMessage(R.string.Could_retreive_location);

				alertbox.setPositiveButton(R.string.OK, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					});
	        break;
		}
        
        return alertbox.create();
    }
	
	@Override
	protected void onPause() {
		// Removing the listener here pairs with the add in onResume, so the list holds this
		// activity only while it is in the foreground.
		ServerManager.getSharedObject().listeners.remove(this);
	    super.onPause();
	};
	
	@Override
	protected void onResume() {
		ServerManager.getSharedObject().listeners.add(this);
		super.onResume();
	}
}
