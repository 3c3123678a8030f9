/*
 * Lets a user request a password reset mail for an email address, prefilled from saved settings.
 * The activity is on the shared server listener list only while in the foreground: onResume adds
 * it and onPause removes it. The submit button shows a progress dialog and sends the request.
 * Either callback for the matching User/forgotPassword request dismisses that dialog.
 */
package com.lannora.watersporter.views.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lannora.baseobjects.User;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;

public class ForgotPasswordActivity extends Activity implements View.OnClickListener,ServerListener{
	EditText txtforgotpasswordemail;
	ProgressDialog progressDialog ;
	  @Override
	  public void onPause() {
	    
		  // Paired with the add in onResume, so the shared listener list holds this activity only
		  // between resume and pause.
		  ServerManager.getSharedObject().listeners.remove(this);
		  super.onPause();
	    }
	    @Override
	    public void onResume() {
	    	
	    	ServerManager.getSharedObject().listeners.add(this);
	    	super.onResume();
	    }		
	
	@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        progressDialog = new ProgressDialog(this);
	        
	        setContentView(R.layout.a_forgotpassword);
	        
	        txtforgotpasswordemail = (EditText) findViewById(R.id.txtforgotpasswordemail);
	        
	        Button btnforgotpasswordsubmit = (Button) findViewById(R.id.btnforgotpasswordsubmit);
	        btnforgotpasswordsubmit.setOnClickListener(this);
	        
	        txtforgotpasswordemail.setText(SettingsManager.getSharedObject().email);
	}

	@Override
	public void onClick(View v) {
	
		// The request's outcome is not checked here; the dialog is closed only by the callbacks
		// below, whether the server succeeded or failed.
		progressDialog.show(1, getResources().getString(R.string.SendMail_Password));
		
		User passwordRequest = new User();
		passwordRequest.forgotPassword(txtforgotpasswordemail.getText().toString());
	}

	@Override
	public void RequestReturned(ServerRequest r) {
		 if(r.objectName == "User" && r.methodName == "forgotPassword")
   	    	progressDialog.dismiss();
		
	}

	@Override
	public void RequestFailed(ServerRequest r) {
		
		 // A failure is handled the same way as a success: the dialog closes and no message is
		 // shown.
		 if(r.objectName == "User" && r.methodName == "forgotPassword")
	    	progressDialog.dismiss();
		
	}
	@Override
	public void RequestLoading() {
		
	}
}
