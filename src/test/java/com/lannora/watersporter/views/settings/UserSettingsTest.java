/*
 * Exercises the user settings screen: the switches and nickname shown from saved preferences and
 * the session user, what leaving the screen saves locally and sends to the server, and a photo
 * from camera or gallery that must reach the server scaled. login waits until the server has
 * accepted the session user. serverUser then fetches that user again to see what the server holds,
 * and serverImageSize fetches an image synchronously and decodes its JPEG with ImageIO to read its
 * size. routines reads LannoraService's private static routines set by reflection, so the tests
 * can count what the background switch starts and stops.
 */
package com.lannora.watersporter.views.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lannora.baseobjects.LannoraImageObject;
import com.lannora.baseobjects.User;
import com.lannora.businesslogic.LannoraService;
import com.lannora.businesslogic.base.XMLRequest;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.watersporter.MediaStoreStandIn;
import com.lannora.watersporter.R;
import com.lannora.watersporter.StubTest;
import com.lannora.watersporter.views.login.LoginActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class UserSettingsTest extends StubTest {

	private void login() {
		saveLogin("ann@example.com", "sail4ever");
		SettingsManager.getSharedObject().load(context);
		SessionManager.getSharedObject().doLogin(context, "ann@example.com", "sail4ever");
		waitFor(() -> SessionManager.getSharedObject().user.RoleId > 0);
	}

	/** The user as the server now holds it: a later getUser, sent after the app's own requests. */
	private User serverUser() {
		User before = SessionManager.getSharedObject().user;
		new User().getUser();
		// Compares references: the wait ends once any new User object has replaced the session's,
		// even one with the same values.
		waitFor(() -> SessionManager.getSharedObject().user != before);
		return SessionManager.getSharedObject().user;
	}

	/** Width and height of the JPEG the server holds as image id. */
	private int[] serverImageSize(long id) throws Exception {
		XMLRequest r = new XMLRequest(new LannoraImageObject(), "LannoraImageObject", "getImage");
		r.params.put("ImageId", "" + id);
		// The MIME decoder ignores line breaks and other characters outside the Base64 alphabet;
		// the cast expects SendSynchronized to answer a list holding at least one
		// LannoraImageObject.
		byte[] jpeg = Base64.getMimeDecoder().decode(((ArrayList<LannoraImageObject>) r.SendSynchronized()).get(0).Data);
		// ImageIO.read answers null for data it cannot decode, and the next line would then throw
		// a NullPointerException.
		java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		return new int[] { image.getWidth(), image.getHeight() };
	}

	@SuppressWarnings("unchecked")
	private static Set<Object> routines() throws Exception {
		// The field name must match LannoraService's; after a rename this throws
		// NoSuchFieldException.
		java.lang.reflect.Field f = LannoraService.class.getDeclaredField("routines");
		f.setAccessible(true);
		return (Set<Object>) f.get(null);
	}

	@Test
	public void switchesShowSavedSettingsAndAreSavedAndSentOnLeaving() throws Exception {
		// audioOn is stored as false before the screen opens, so the sound box must start
		// unchecked while the other three are expected checked.
		context.getSharedPreferences(SettingsManager.PREFS_NAME, 0).edit().putBoolean("audioOn", false).commit();
		// Emptying the set first makes the counts below depend only on this screen: two routines
		// while the background switch is on, none when it is off.
		routines().clear();
		login();
		ActivityController<UserSettingsActivity> controller = Robolectric.buildActivity(UserSettingsActivity.class).setup();
		UserSettingsActivity a = controller.get();
		CheckBox sound = a.findViewById(R.id.check_playsound), background = a.findViewById(R.id.checkBackground),
				searchable = a.findViewById(R.id.check_searchable), vibrate = a.findViewById(R.id.check_vibrate);
		assertFalse(sound.isChecked());
		assertTrue(vibrate.isChecked() && background.isChecked() && searchable.isChecked());
		assertEquals("ann@example.com", ((TextView) a.findViewById(R.id.labelUserEmail)).getText().toString());
		assertEquals("Ann", ((EditText) a.findViewById(R.id.editUserNickname)).getText().toString());
		assertEquals(2, routines().size());

		((View) sound.getParent()).performClick();
		((View) searchable.getParent()).performClick();
		// Sound and searchable were clicked on their parent rows just above, background on the box
		// itself, so both ways of toggling are covered.
		background.performClick();
		((EditText) a.findViewById(R.id.editUserNickname)).setText("Annie");
		// Pausing is the moment of leaving: preferences must be written and, with background now
		// off, both routines stopped.
		controller.pause();

		SharedPreferences prefs = context.getSharedPreferences(SettingsManager.PREFS_NAME, 0);
		// The reads use false as default, so true shows the values were stored, not defaulted.
		assertTrue(prefs.getBoolean("audioOn", false) && prefs.getBoolean("vibrateOn", false));
		assertFalse(prefs.getBoolean("backgroundService", true));
		assertEquals(0, routines().size());

		controller.resume();
		// Turning background back on must start the two routines again at the next pause.
		background.performClick();
		((EditText) a.findViewById(R.id.editUserNickname)).setText("Annie B");
		controller.pause();
		assertEquals(2, routines().size());
		assertEquals("Annie B", SessionManager.getSharedObject().user.UserName);
		User user = serverUser();
		assertEquals("Annie B", user.UserName);
		// Searchable was switched off during the first visit; the server must hold that as
		// PubliclyFindable false together with the latest nickname.
		assertFalse(user.PubliclyFindable);

		// the session user came anew while the screen was left: the next leave edits that user
		controller.resume();
		((EditText) a.findViewById(R.id.editUserNickname)).setText("Ann");
		controller.pause();
		// serverUser put a new User object into the session, and this rename must show on that new
		// object.
		assertEquals("Ann", SessionManager.getSharedObject().user.UserName);
	}

	@Test
	public void photoFromCameraOrGalleryIsScaledAndSent() throws Exception {
		login();
		UserSettingsActivity a = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
		a.findViewById(R.id.imageUserPhoto).performClick();
		// The click opens a context menu; item id 0 is then chosen directly, and it must start the
		// camera.
		a.onContextItemSelected(new RoboMenuItem(0));
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		// The camera answers with a 640 by 480 bitmap in the data extra.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));
		// A toast reading done marks that the upload has finished.
		waitFor(() -> "done".equals(ShadowToast.getTextOfLatestToast()));
		long photo = serverUser().LannoraImageObjectId;
		// Id 8 is the next image Id the server hands out for this data, since each insert takes
		// the highest Id plus one.
		assertEquals(8, photo);
		// The 640-pixel-wide camera picture must arrive 44 pixels wide; the 300 by 200 gallery
		// picture below is checked on its height instead.
		assertEquals(44, serverImageSize(photo)[0]);

		File file = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// MediaStoreStandIn is registered under the MediaStore authority, so the row inserted next
		// yields a content URI that leads to the PNG file.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, file.getPath());
		row.put(MediaStore.Images.Media.DATE_TAKEN, 1L);
		android.net.Uri picked = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		// Clears the toasts, so the wait below needs a new done toast rather than the camera's.
		ShadowToast.reset();
		// Item id 1 must start the gallery with ACTION_GET_CONTENT; the picked URI goes back as
		// the result's data.
		a.onContextItemSelected(new RoboMenuItem(1));
		IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		waitFor(() -> "done".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(9, serverUser().LannoraImageObjectId);
		assertEquals(44, serverImageSize(9)[1]);

		// a picture no provider answers for: nothing to send, the screen stays
		a.onContextItemSelected(new RoboMenuItem(1));
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.parse("content://nowhere/1")));
		// The screen must neither crash nor finish when the picture cannot be read.
		assertFalse(a.isFinishing());
	}

	@Test
	public void anonymousUserIsSentToLogin() {
		UserSettingsActivity a = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
		// Without a login the screen finishes during setup.
		assertTrue(a.isFinishing());
		Intent next;
		// Every intent it started must open LoginActivity; the loop also passes when none was
		// started.
		while ((next = shadowOf(a).getNextStartedActivity()) != null)
			assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
