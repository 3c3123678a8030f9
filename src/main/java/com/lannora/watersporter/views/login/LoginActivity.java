/*
 * Drives sign-in: it restores saved credentials and tries a silent login whenever the screen
 * resumes with a network. It also lets the user log in, register, reset a password or skip
 * straight to the menu. doLogin subscribes to the shared server listener list and hands the
 * credentials to the session manager. The getUser callback then either opens the menu and starts
 * background updates, or restores the form and shows a dialog chosen from the return code. The
 * form and a progress bar swap visibility through showLoginOptions and showProgressBar.
 */
package com.lannora.watersporter.views.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.base.XMLRequest;
import com.lannora.businesslogic.managers.FriendsManager;
import com.lannora.businesslogic.managers.MessageManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.R;
import com.lannora.watersporter.views.menu.MenuActivity;

public class LoginActivity extends LannoraActivity implements ServerListener, TextView.OnEditorActionListener, View.OnClickListener
{
	/**
	 * Ids for managed dialogs built in onCreateDialog; the framework creates each one once and
	 * reuses it on later showDialog calls, so each id keeps a fixed message.
	 */
	private static final byte DIALOG_WRONG_USERNAME     = 1;
	private static final byte DIALOG_WRONG_PASSWORD     = 2;
	private static final byte DIALOG_NOT_CONFIRMED      = 3;
	private static final byte DIALOG_SERVER_ERROR       = 4;
	private static final byte DIALOG_NO_CONNECTION      = 6;

	private EditText textEmail, textPassword;
	private LinearLayout lnlPassword, lnlOptions;
	private Button buttonLogin, buttonRegister, buttonForgotPassword,skipLogin;
	private ProgressBar progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showTabbar = false;
		setContentView(R.layout.a_login);		

		/* Load References */
		textEmail		= (EditText) findViewById(R.id.txtEmail);
		textPassword	= (EditText) findViewById(R.id.txtPassword);
		
		/* Show Keyboard */
		textPassword.setOnEditorActionListener(this);
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(null, InputMethodManager.SHOW_IMPLICIT);

		skipLogin = (Button) findViewById(R.id.skipLogin);
		skipLogin.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View arg0) {
				/* Open menu without logging in */
				Intent viewintent = new Intent(LoginActivity.this, MenuActivity.class);
	     		startActivity(viewintent);
			}
		});
		
		buttonRegister	= (Button) findViewById(R.id.btnRegister);
		buttonRegister.setOnClickListener(this);
		buttonLogin	= (Button) findViewById(R.id.btnLogin);
		buttonLogin.setOnClickListener(this);
		buttonForgotPassword	= (Button) findViewById(R.id.btnForgotPassword);
		buttonForgotPassword.setOnClickListener(this);
		lnlPassword = (LinearLayout) findViewById(R.id.lnlPassword);
		lnlOptions  = (LinearLayout) findViewById(R.id.lnlOptions);
		progressBar = (ProgressBar)  findViewById(R.id.progressBar);
		
		// A user with a nonzero RoleId in the shared session counts as already signed in, so the
		// screen closes right after its views are set up.
		if(SessionManager.getSharedObject().user.RoleId != 0)
		{
			finish();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The form is shown first, so returning from another screen never leaves the progress bar
		// visible.
		showLoginOptions();
		
		textEmail.setText(SettingsManager.getSharedObject().email);
		textPassword.setText(SettingsManager.getSharedObject().password);
		
		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network at all; in that case, or when the
		// network is not usable, only a dialog is shown and no login is tried.
		if(networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected())
		{
			showDialog(DIALOG_NO_CONNECTION);
		}
		else
		{
			// Silent mode skips the error dialogs for empty fields, so with nothing saved the user
			// just sees the form.
			doLogin(true);
		}
	}
	
	@Override
	public void RequestReturned(ServerRequest r)
	{
		if(r.objectName == "User" && r.methodName == "getUser")
		{
			// On success the menu opens and this screen closes; the listener is then removed
			// because this activity no longer waits for replies.
			startActivity(new Intent(this, MenuActivity.class));
			finish();
			ServerManager.getSharedObject().listeners.remove(this);
			
			MessageManager.applicationIcon = R.drawable.icon;
			MessageManager.getSharedObject(this).startUpdating();
			FriendsManager.getSharedObject(this).startUpdating();
		}
	}

	@Override
	public void RequestFailed(ServerRequest r)
	{
		if(r.objectName == "User" && r.methodName == "getUser")
		{
			// Error dialogs are shown only while this window has focus; the form is restored and
			// the listener removed either way.
			if(hasWindowFocus())
			{
				// A zero return code counts as a server error, and any other code not matched here
				// is reported as a wrong email address.
				if(r.returnCode == XMLRequest.EMAILNOTCONFIRMED)
					showDialog(DIALOG_NOT_CONFIRMED);
				else if(r.returnCode == XMLRequest.INCORRECTPASSWORD)
					showDialog(DIALOG_WRONG_PASSWORD);
				else if(r.returnCode == 0)
					showDialog(DIALOG_SERVER_ERROR);
				else
					showDialog(DIALOG_WRONG_USERNAME);
			}
			
			showLoginOptions();
			ServerManager.getSharedObject().listeners.remove(this);
		}
	}

	@Override
	public void RequestLoading() 
	{	
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder 	builder = new AlertDialog.Builder(this);
		Dialog 					dialog = null;
		
		builder.setCancelable(true)
		       .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });

		switch(id) { 
		case DIALOG_WRONG_USERNAME:
			builder.setMessage(getResources().getString(R.string.incorrect_email));
			dialog = builder.create();
			break;
		case DIALOG_WRONG_PASSWORD:
			builder.setMessage(getResources().getString(R.string.incorrect_password));
			dialog = builder.create();
			break;
		case DIALOG_NOT_CONFIRMED:
			builder.setMessage(getResources().getString(R.string.account_not_confirmed));
			dialog = builder.create();
			break;
		case DIALOG_SERVER_ERROR:
			builder.setMessage(getResources().getString(R.string.error_occured_request));
			dialog = builder.create();
			break;
		case DIALOG_NO_CONNECTION:
			builder.setMessage(getResources().getString(R.string.no_network_connection));
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		
		return dialog;
	}
	
	public void doLogin(boolean silent)
	{
		// Checks run in order and stop at the first empty field; for example, an empty email with
		// a filled password shows only the wrong-username dialog, and nothing at all when silent.
		if(textEmail.getText().length() == 0)
		{
			if(!silent)
				showDialog(DIALOG_WRONG_USERNAME);
		}
		else if(textPassword.getText().length() == 0)
		{
			if(!silent)
				showDialog(DIALOG_WRONG_PASSWORD);
		}
		else
		{		
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textPassword.getWindowToken(), 0);
			
			// The listener is added before the request starts so its callback can reach this
			// activity; the two callbacks above remove it again.
			ServerManager.getSharedObject().listeners.add(this);
			showProgressBar();
			SessionManager.getSharedObject().doLogin(this, textEmail.getText().toString(), textPassword.getText().toString());
		}
	}
	
	public void showLoginOptions()
	{
		textEmail.setVisibility(View.VISIBLE);
		lnlPassword.setVisibility(View.VISIBLE);
		lnlOptions.setVisibility(View.VISIBLE);
		skipLogin.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}
	
	public void showProgressBar()
	{
		textEmail.setVisibility(View.GONE);
		lnlPassword.setVisibility(View.GONE);
		lnlOptions.setVisibility(View.GONE);
		skipLogin.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onEditorAction(TextView v, int arg1, KeyEvent event)
	{
		boolean result = false;
		// Only the key-up event submits, so one Enter press does not start two logins; a null
		// event, as sent by IME action buttons, is ignored.
		if(v == textPassword && event != null && event.getAction() == KeyEvent.ACTION_UP)
		{
			doLogin(false);
			result = true;
		}

		return result;
	}

	@Override
	public void onClick(View currentView)
	{
		if(currentView == buttonLogin)
		{
			doLogin(false);
		}
		else if(currentView == buttonRegister)
		{
			startActivity(new Intent(this, TermsConditionActivity.class));
		}
		else if(currentView == buttonForgotPassword)
		{
			startActivity(new Intent(this, ForgotPasswordActivity.class));
		}
		else
		{
			// Any other view goes to the base class's click handler.
			super.onClick(currentView);
		}
	}
}
