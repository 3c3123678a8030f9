/*
 * Collects a nickname, an email and a password typed twice, validates them in a fixed order and
 * sends a join request to the server. Submitform stops at the first failing check with a toast.
 * When all checks pass, it builds a User with a language id derived from the device locale, clears
 * the saved credentials and calls joinUser. The activity is on the shared server listener list
 * only between onResume and onPause. A successful reply saves the new email and password to
 * settings and offers to open the login screen; a failure shows a dialog and re-enables the submit
 * button.
 */
package com.lannora.watersporter.views.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lannora.baseobjects.User;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.base.XMLRequest;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.businesslogic.managers.TypeManager;
import com.lannora.watersporter.EmailValidator;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;

import java.util.ArrayList;
import java.util.Locale;

public class RegisterActivity extends Activity implements ServerListener,TextView.OnEditorActionListener,View.OnClickListener{
	
	 TextView txtnickname_register;
	 TextView txtemail_register;
	 TextView txtpassword_register;
	 TextView txt_r_password_register;
	 Button btnSaveRecords_register;
	 ProgressDialog progressDialog;
	 /**
	  * Used both for the email format check and for the password content check.
	  */
	 EmailValidator emvalidate = new EmailValidator();
	
	 /**
	  * Ids for dialogs created in onCreateDialog and shown from RequestFailed.
	  */
	 final static  int DIALOG_WRONG_USERNAME     = 0;
	 final static int DIALOG_WRONG_PASSWORD     = 1;
	 final static int DIALOG_NOT_CONFIRMED      = 2;
	 final static int DIALOG_SERVER_ERROR       = 3;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_user_register);

        progressDialog = new ProgressDialog(this);
        /* Load References */
        txtnickname_register = (EditText) findViewById(R.id.txtnickname_register);
        txtemail_register = (EditText) findViewById(R.id.txtemail_register);
        txtpassword_register = (EditText) findViewById(R.id.txtpassword_register);
        txt_r_password_register = (EditText) findViewById(R.id.txt_r_password_register);
        txt_r_password_register.setOnEditorActionListener(this); 
        
        // The filter below limits what can be typed or pasted into the first password field; the
        // repeated field has no filter.
        txtpassword_register.setFilters(new InputFilter[] {filter});
        
        btnSaveRecords_register = (Button) findViewById(R.id.btnSaveRecords_register);
        btnSaveRecords_register.setOnClickListener(this);
        
        txt_r_password_register.setOnEditorActionListener(new DoneOnEditorActionListener());        
	  }
    
    @Override
	public void onClick(View v) {

    	// The clicked view is ignored, which is why onEditorAction can pass null.
    	Submitform();

	}
       
    private  void Submitform()
	{	
		 String nickname = txtnickname_register.getText().toString();
		 String email = txtemail_register.getText().toString();
		 String password = txtpassword_register.getText().toString();
		 String verifypassword = txt_r_password_register.getText().toString();
		 
        // Checks run in order: all four fields non-empty, both passwords equal, a length of at
        // least six, a valid email, then the password content test; only the first failing check
        // produces a toast. For example, "abc12" typed twice fails the length check even when the
        // email is also invalid.
        if(nickname!= null && !"".equals(nickname) && email != null && !"".equals(email)&& password != null && !"".equals(password)&&
        		verifypassword != null && !"".equals(verifypassword))
        {
        	if(password.equals(verifypassword))
        	{
        		if(password.length() > 5)
        		{
        			boolean emailvalidate = emvalidate.validate(email);
        			boolean validatealphanumeric = emvalidate.containAlphanumeric(password);

        			if(emailvalidate)
        			{
            			if(validatealphanumeric)
            			{
                			// The submit button stays disabled until RequestFailed re-enables it,
                			// so a second join cannot be sent while one is pending.
                			progressDialog.show(7,getResources().getString(R.string.Registering_User));
            				btnSaveRecords_register.setEnabled(false);
                			
                			User user = new User();
                			user.UserName = nickname;
                			user.Email = email;
            				
            				Locale currentLocale = Locale.getDefault();
            	            // Locale.toString gives forms like "en_US", which become "en-US" here
            	            // to match the language type values; a zero id means no match, and
            	            // English is used instead.
            	            String languageCode = currentLocale.toString().replace("_", "-");  
            	            
            	            long languageId = TypeManager.getSharedObject(this).getTypeValue("Language",languageCode);
            	            
            	            if(languageId == 0)
            	            	languageId = TypeManager.getSharedObject(this).getTypeValue("Language","en"); 
            	            
            	            user.LanguageId = languageId;
            				
            				user.Password = password;
            				// Saved credentials are cleared before the request, so a failed
            				// registration leaves no earlier email and password for the login
            				// screen to restore.
            				SettingsManager smanager = SettingsManager.getSharedObject();
        					smanager.email = "";
        					smanager.password = "";
        					smanager.save(this);
        			    	User registerRequest = new User();
        			    	ArrayList<User> userList = new ArrayList<User>();
        			    	userList.add(user);
        					registerRequest.joinUser(userList);
            			}
                		else
                		{
                			Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.Password_Alphanumeric),Toast.LENGTH_LONG);
                			toast.show();
                		}
        			}        			
        			else
        			{
        				Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.Invalid_EmailID), Toast.LENGTH_LONG);
                		toast.show();
        			}
        		}
        		else
        		{
        			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.Password_length), Toast.LENGTH_LONG);
            		toast.show(); 
        		}
        		
        	}
        	else
        	{
        		Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.Verify_password), Toast.LENGTH_LONG);
        		toast.show(); 
        	}
        }
        else
        {
        	Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.fill_fields), Toast.LENGTH_LONG);
    		toast.show();
        }
	}
    @Override
    protected void onPause()
    {
    	super.onPause();
    	ServerManager.getSharedObject().listeners.remove(this);
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	ServerManager.getSharedObject().listeners.add(this);
    }

    @Override
	public void RequestReturned(ServerRequest r) {

    	if(r.objectName == "User" && r.methodName == "joinUser")
    	{
    		SettingsManager smanager = SettingsManager.getSharedObject();
			// Storing the new email and password lets LoginActivity fill its fields from settings
			// and try a silent login when it resumes; the repeated field is read, which Submitform
			// required to equal the first.
			smanager.email = txtemail_register.getText().toString();
			smanager.password = txt_r_password_register.getText().toString();
			smanager.save(this);
			
			// The button stays disabled after success, so the same account cannot be submitted
			// again from this screen.
			btnSaveRecords_register.setEnabled(false);
			progressDialog.dismiss();
			ShowSuccessfullJoinDialog();
    	}
		
	}
    
    private void ShowSuccessfullJoinDialog()
    {
    	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
    	alertbox.setTitle(getString(R.string.Done));
    	alertbox.setMessage(getString(R.string.Registered_successfully));	  
    	alertbox.setPositiveButton(getResources().getString(R.string.OK),
            new DialogInterface.OnClickListener()
            {
              // click listener on the alert box
              public void onClick(DialogInterface arg0, int arg1)
              {
                //Open login page
            	Intent addprofileintent = new Intent(RegisterActivity.this,LoginActivity.class);
     	     	// Opens the login screen on top; this activity is not finished.
     	     	startActivity(addprofileintent); 
              }
            });
    	alertbox.show();
    }
	 
	@Override
	public boolean onEditorAction(TextView v, int arg1, KeyEvent event) {
		boolean result = false;
		// Submits only on key-up from the repeated password field, so one Enter press sends one
		// request; null events from IME action buttons are ignored.
		if(v == txt_r_password_register && event != null && event.getAction() == KeyEvent.ACTION_UP)
		{
			onClick(null);
			result = true;
		}
		return result;
	}

	@Override
	public void RequestFailed(ServerRequest r) {
		
		if(r.objectName == "User" && r.methodName == "joinUser")
		{
			// Only an unconfirmed email gets its own message; every other return code, zero
			// included, shows the generic server error.
			if(r.returnCode == XMLRequest.EMAILNOTCONFIRMED)
				showDialog(DIALOG_NOT_CONFIRMED);
			else if(r.returnCode == 0)
				showDialog(DIALOG_SERVER_ERROR);
			else
				showDialog(DIALOG_SERVER_ERROR);
			
			progressDialog.dismiss();
			btnSaveRecords_register.setEnabled(true);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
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
		case DIALOG_NOT_CONFIRMED:
			builder.setMessage(getResources().getString(R.string.account_not_confirmed));
			dialog = builder.create();
			break;
		case DIALOG_SERVER_ERROR:
			builder.setMessage(getResources().getString(R.string.error_occured_request));
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void RequestLoading() {
		
	}
	
	class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    boolean handled = false;
			// Submits the form when the keyboard reports the Done action; for any other action it
			// returns false and leaves the event to the default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				Submitform();
				handled = true;
		    }
		    return  handled;
		}
	}
	
	InputFilter filter = new InputFilter() {
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        // If any character in the inserted range is neither a letter, a digit nor a space, the
	        // whole insertion is dropped by returning an empty string; null keeps the text as
	        // typed. For example, pasting "ab#1" inserts nothing, while "ab 1" goes in unchanged.
	        for (int i = start; i < end; i++) {
	            if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i))) {
	                return "";
	            }
	        }
	        return null;
	    }
	};
}
