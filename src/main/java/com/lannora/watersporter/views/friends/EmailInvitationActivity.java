/*
 * Sends a friend invitation to an address the user types, and reports the outcome through the
 * server listener callbacks. Submitting shows a progress dialog and calls
 * User.inviteFriendByEmail. The activity hears the reply only while resumed, because onResume and
 * onPause register and unregister it with ServerManager. A returned request closes the dialog and
 * shows a confirmation; a failed one only closes the dialog.
 */
package com.lannora.watersporter.views.friends;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannora.baseobjects.User;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;

public class EmailInvitationActivity extends LannoraActivity implements
		ServerListener {

	TextView txtemailinvitation;
	Button submitButton;
	ProgressDialog progressDialog;

	public void onPause() {
		ServerManager.getSharedObject().listeners.remove(this);
		super.onPause();
	}

	public void onResume() {
		ServerManager.getSharedObject().listeners.add(this);
		super.onResume();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this);
		selectedTab = 1;
		setContentView(R.layout.a_emailinvitation);
		txtemailinvitation = (EditText) findViewById(R.id.txtemailinvitation);
		submitButton = (Button) findViewById(R.id.btnemailinvitationsubmit);
		// Clicks go to onClick below; views other than the submit button are passed on to
		// LannoraActivity.
		submitButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == submitButton) {
			progressDialog.show(1,
					getResources().getString(R.string.Sending));
			// The text is sent as typed, with no check in this class, so an empty field is sent
			// too.
			User emailRequest = new User();
			emailRequest.inviteFriendByEmail(txtemailinvitation.getText()
					.toString());
		} else {
			super.onClick(v);
		}
	}

	public void RequestFailed(ServerRequest r) {
		// Only inviteFriendByEmail is matched; other requests leave the dialog as it is.
		if (r.objectName == "User" && r.methodName == "inviteFriendByEmail") {
			progressDialog.dismiss();
		}
	}

	public void RequestLoading() {

	}

	public void RequestReturned(ServerRequest r) {
		if (r.objectName == "User" && r.methodName == "inviteFriendByEmail") {
			progressDialog.dismiss();
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setCancelable(false);
			alertbox.setMessage(R.string.Invitation_Send);
			// Ok with a null listener just closes the dialog; the typed address stays in the
			// field.
			alertbox.setPositiveButton("Ok", null);
			alertbox.show();
		}
	}

}
