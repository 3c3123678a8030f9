/*
 * Shows and edits the signed-in user's settings. onCreate copies the shared SettingsManager and
 * the session User into a nickname field, an email label, seven check boxes and a photo button.
 * onPause writes those controls back: it saves the settings, starts or stops location and
 * communication updates when the background-service choice has changed, and sends the edited user
 * to the server. Tapping the photo opens a camera/gallery context menu. The picked image is
 * shrunk, JPEG-encoded, Base64-encoded and uploaded, and the server callbacks close the progress
 * dialog. The activity listens to ServerManager from onCreate or onResume until onPause.
 */
package com.lannora.watersporter.views.settings;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lannora.baseobjects.User;
import com.lannora.businesslogic.base.Base64;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.CommunicationManager;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.LocationManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.ProgressDialog;
import com.lannora.watersporter.R;
import com.lannora.watersporter.views.login.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class UserSettingsActivity extends LannoraActivity implements ServerListener, View.OnClickListener{
	private Button buttonLogout;
	private ImageButton imageUserPhoto;
	private TextView labelUserEmail;
	private EditText editUserNickname;	
	private CheckBox checkSearchable;
	private CheckBox checkKeepUnlocked;
	private CheckBox checkPlaySound;
	private CheckBox checkVibrate;
	private CheckBox checkUseCompass;
	private CheckBox checkShowTicker;
	private CheckBox checkBackgroundService;
	private User user;

	private static final int MENU_CAMERA = 0;
    private static final int MENU_PHONEGALLERY = 1;

    /**
     * Holds the Base64 text of the most recently picked photo, as built in onActivityResult and
     * passed to User.savePhoto.
     */
    private String encode_string ;
	/**
	 * Shown while a photo uploads; only the User/savePhoto branches of RequestReturned and
	 * RequestFailed dismiss it.
	 */
	ProgressDialog progressDialog ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the inherited selectedTab field to 3, the same value WaterSportDefinitionActivity
		// uses.
		selectedTab = 3;
		setContentView(R.layout.a_settings);
		progressDialog = new ProgressDialog(this);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Start listening to the server...
		ServerManager.getSharedObject().listeners.add(this);
		
		final SettingsManager settings = SettingsManager.getSharedObject();
		user = SessionManager.getSharedObject().user;

		buttonLogout = (Button)findViewById(R.id.buttonLogout);
		buttonLogout.setOnClickListener(this);
		
		imageUserPhoto = (ImageButton)findViewById(R.id.imageUserPhoto);
		// Must follow the assignment of user above, because SetImageInImageButton reads
		// user.LannoraImageObjectId.
		SetImageInImageButton();
		imageUserPhoto.setOnClickListener(this);

		editUserNickname = (EditText)findViewById(R.id.editUserNickname);
		
		
		editUserNickname.setText(SessionManager.getSharedObject().user.UserName);
		
		if (SessionManager.getSharedObject().user != null) {
			editUserNickname.setText(SessionManager.getSharedObject().user.UserName);
		}
		
		labelUserEmail = (TextView)findViewById(R.id.labelUserEmail);
		labelUserEmail.setText(settings.email);
		
		checkBackgroundService = (CheckBox)findViewById(R.id.checkBackground);
		checkSearchable = (CheckBox)findViewById(R.id.check_searchable);
		checkKeepUnlocked = (CheckBox)findViewById(R.id.check_keeplock);
		checkPlaySound = (CheckBox)findViewById(R.id.check_playsound);
		checkVibrate = (CheckBox)findViewById(R.id.check_vibrate);
		checkUseCompass = (CheckBox)findViewById(R.id.check_usecompass);
		checkShowTicker = (CheckBox)findViewById(R.id.check_showTicker);

		// Each box starts from the stored settings, except Searchable, which comes from the
		// session user's PubliclyFindable flag and is written back to that user in onPause.
		checkBackgroundService.setChecked(settings.backgroundService);
		checkSearchable.setChecked(user.PubliclyFindable);
		checkKeepUnlocked.setChecked(settings.keepBacklightOn);
		checkPlaySound.setChecked(settings.audioOn);
		checkVibrate.setChecked(settings.vibrateOn);
		checkUseCompass.setChecked(settings.useCompass);
		checkShowTicker.setChecked(settings.showTicker);

	}
	
	
	/**
	 * Event is called when the user presses the Play Sound label.
	 */
	public void onPlaySound(View view)
	{
		// The flip happens only when the sender is a ViewGroup, such as a row layout; any other
		// view leaves the check box unchanged. Each handler below follows the same pattern for its
		// own box.
		if (view instanceof ViewGroup)
		{
			boolean newState = !checkPlaySound.isChecked();
			checkPlaySound.setChecked(newState);
		}
	}
	
	public void onVibrate(View view)
	{
		if (view instanceof ViewGroup)
		{
			boolean newState = !checkVibrate.isChecked();
			checkVibrate.setChecked(newState);
		}
	}
	
	public void onKeepUnlocked(View view)
	{
		if (view instanceof ViewGroup)
		{
			boolean newState = !checkKeepUnlocked.isChecked();
			checkKeepUnlocked.setChecked(newState);
		}
	}
	
	public void onUseCompass(View view)
	{
		if (view instanceof ViewGroup)
		{
			boolean newState = !checkUseCompass.isChecked();
			checkUseCompass.setChecked(newState);
		}
	}

	public void onBackgroundService(View view)
	{
		if (view instanceof ViewGroup)
		{
			boolean newState = !checkBackgroundService.isChecked();
			checkBackgroundService.setChecked(newState);
		}
	}
	
	public void onSearchable(View view)
	{
		if (view instanceof ViewGroup)
		{
			boolean newState = !checkSearchable.isChecked();
			checkSearchable.setChecked(newState);
		}
	}
	
	public void onShowTicker(View view)
	{
		if (view instanceof ViewGroup)
		{
			boolean newState = !checkShowTicker.isChecked();
			checkShowTicker.setChecked(newState);
		}
	}
	
	/**
	 * Save changes and stop listening once the tab is paused
	 */
	@Override
	public void onPause()
	{		
		super.onPause();
		// No server callbacks reach this screen after this point until onResume registers it
		// again.
		ServerManager.getSharedObject().listeners.remove(this);
		
		final SettingsManager settings = SettingsManager.getSharedObject();
		
		// Plain preference flags are copied from their boxes here; nothing is stored until
		// settings.save below.
		settings.audioOn = checkPlaySound.isChecked();
		settings.vibrateOn = checkVibrate.isChecked();
		settings.keepBacklightOn = checkKeepUnlocked.isChecked();
		settings.useCompass = checkUseCompass.isChecked();
		settings.showTicker = checkShowTicker.isChecked();
		
		// Background service on/off
		if(settings.backgroundService != checkBackgroundService.isChecked())
		{
			if(checkBackgroundService.isChecked())
			{
				LocationManager.getSharedObject(this).startUpdating();
				CommunicationManager.getSharedObject().startUpdating();
			}
			else
			{
				LocationManager.getSharedObject(this).stopUpdating();
				CommunicationManager.getSharedObject().stopUpdating();
			}
		}
		
		settings.backgroundService = checkBackgroundService.isChecked();
		
		// Persists the settings only after every field, including backgroundService, has been
		// assigned.
		settings.save(this);
		
		user.PubliclyFindable =checkSearchable.isChecked();
		user.UserName = editUserNickname.getText().toString();
		
		// Send the updated user to the server
		ArrayList<User> users = new ArrayList<User>();
		users.add(user);
		// Runs on every pause, even if nothing was edited; a new User instance sends the request
		// with a one-element list holding the session user.
		new User().updateUser(users);
		
	}
	
	/**
	 * Subscribe to the server
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// The session user may have been fetched anew while the screen was away; onPause edits it.
		user = SessionManager.getSharedObject().user;
		
		// A RoleId of 0 opens LoginActivity and finishes this screen, but execution goes on after
		// finish(), so the connectivity check and listener registration below still run.
		if(SessionManager.getSharedObject().user.RoleId == 0) {
			Intent loginnViewIntent = new Intent(this, LoginActivity.class);
			startActivity(loginnViewIntent);
			finish();
		}
		
		CommunicationManager.getSharedObject();
		if (!CommunicationManager.isOnline(this)){
        	showDialog(DIALOG_NO_INTERNET);
        }	
		
		// Start listening to the server.
		ServerManager.getSharedObject().listeners.add(this);
		
	}
	private void SetImageInImageButton(){
		// With no stored image for the user's LannoraImageObjectId, the default_user drawable is
		// shown instead.
		if (LannoraImageManager.getSharedObject(this).getImageById(user.LannoraImageObjectId )!=null){
			// Setting the target density from the display metrics lets the drawable scale the
			// stored bitmap to the screen's density.
			BitmapDrawable bd = new BitmapDrawable(LannoraImageManager.getSharedObject(this).getImageById(user.LannoraImageObjectId));
		
			//scale the image accordingly
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			bd.setTargetDensity(metrics);
			
			imageUserPhoto.setImageDrawable(bd);
		}else{
			imageUserPhoto.setImageResource(R.drawable.default_user);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);                
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}
	 //slideUpContext Menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(getResources().getString(R.string.Pick_Photo));

        // The item ids match the MENU_ constants that onContextItemSelected switches on; the
        // different group ids are not read anywhere.
        menu.add(0, MENU_CAMERA, 0, "Camera");
        menu.add(1, MENU_PHONEGALLERY, 0, "Phone Gallery");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case MENU_CAMERA:
            {
                // With no output location given, the camera returns a small bitmap in the result's
                // "data" extra, which onActivityResult reads for request code 1.
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                startActivityForResult(intent, 1);
                break;
            }
            case MENU_PHONEGALLERY:
            {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
                break;
            }
            default:
                // Returning false lets other handlers process items this menu did not add.
                return false;
        }

        return true;
    }

    // Request code 0 is the phone gallery, request code 1 is the camera.
    // If resultCode is RESULT_OK then we know the image was picked.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == 0 || requestCode == 1) && resultCode == RESULT_OK)
        {
            // Let's read picked image data - its URI
        	Bitmap yourSelectedImage = null  ;
			
        	if(requestCode == 0)
        	{
        		Uri pickedImage = data.getData();
	            // Let's read picked image path using content resolver
	            String[] filePath = { MediaStore.Images.Media.DATA };
	            // Asks the content resolver for the MediaStore DATA column, which gives a file
	            // path for BitmapFactory.decodeFile.
	            Cursor cursor = getContentResolver().query(pickedImage, filePath, null, null, null);
	            // Only the first row is read; no cursor, row, column or path leaves no image.
	            String picturePath = null;
	            if (cursor != null) {
	                try {
	                    int columnIndex = cursor.getColumnIndex(filePath[0]);
	                    if (cursor.moveToFirst() && columnIndex >= 0)
	                        picturePath = cursor.getString(columnIndex);
	                } finally {
	                    cursor.close();
	                }
	            }
	
	            yourSelectedImage = BitmapFactory.decodeFile(picturePath) ;
        	}
        	
        	if(requestCode == 1)
        	{
                Bundle extras = data.getExtras();
                yourSelectedImage = (Bitmap) extras.get("data");
        	}

            // A missing bitmap returns here, before any scaling, dialog or upload.
            if (yourSelectedImage == null)
                return;
            // Both sides are forced to 44 pixels without keeping the aspect ratio. A 640x480 photo
            // therefore becomes 44x44 and is stretched, and JPEG quality 80 is then applied to
            // that small bitmap.
            Bitmap selectedImage = Bitmap.createScaledBitmap(yourSelectedImage, 44, 44, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            selectedImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);

            // The button shows the new picture at once, before the server confirms the upload.
            imageUserPhoto.setImageBitmap(selectedImage);
            
            // Convert the image into string
            encode_string = Base64.encodeBytes(baos.toByteArray());

            
            progressDialog.show(0, getResources().getString(R.string.Wait_Uploading));

            User u = new User();
            // The outcome arrives through RequestReturned or RequestFailed, matched on objectName
            // "User" and methodName "savePhoto".
            u.savePhoto(encode_string);            
        }            
    }


	@Override
	public void RequestFailed(ServerRequest r) {
		// Only failed User/savePhoto requests are handled; every other failed request is ignored
		// here.
		if(r.objectName == "User") {
			if(r.methodName == "savePhoto") {
				progressDialog.dismiss();
				Toast.makeText(this, getResources().getString(R.string.Error_uploading), 50).show();
			}		
		}
	}

	@Override
	public void RequestLoading() {
		
	}

	@Override
	public void RequestReturned(ServerRequest r) {
		// Other returned requests fall through without any effect on this screen.
		if(r.objectName == "User") {
			if(r.methodName == "savePhoto") {
				progressDialog.dismiss();
				Toast.makeText(this, "done", 50).show();
			}		
		}
		
	}


	@Override
	public void onClick(View v) {
		// The base class sees every click first; the checks below then act only on the logout
		// button and the photo.
		super.onClick(v);
		if(v.getId() == R.id.buttonLogout) {
			// Logs out first, then opens LoginActivity with the DONOTLOGIN extra set to true, and
			// finishes this screen so it leaves the back stack.
			SessionManager.getSharedObject().doLogout(this);
			Intent loginActivityIntent = new Intent(this, LoginActivity.class);
			loginActivityIntent.putExtra("DONOTLOGIN", true);
			startActivity(loginActivityIntent);
			finish();
		}
		if(v.getId() == R.id.imageUserPhoto) {
			// Registering on each click is needed before showContextMenu opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(v);
			v.showContextMenu();
		}
	}
	
}
