/*
 * Exercises the note screens: writing a note at the last GPS fix and seeing it on an already open
 * map, the length and location checks that refuse a note, and the screen that shows a single note.
 * locateAt feeds a fix to Robolectric's location manager, noteMarkerAt searches the map's
 * POIOverlay layers, and send types text and presses the send button. The first test ties them
 * together in that order, because the fix must exist before the map and the note are made.
 */
package com.lannora.watersporter.views.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lannora.baseobjects.POI;
import com.lannora.businesslogic.managers.SettingsManager;
import com.lannora.watersporter.R;
import com.lannora.watersporter.StubTest;
import com.lannora.watersporter.views.login.LoginActivity;

import org.junit.Test;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A fixed screen size, so the layouts inflate at the same size on every run.
 */
@Config(qualifiers = "w320dp-h640dp")
public class PostItTest extends StubTest {

	void locateAt(double lat, double lon) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/**
	 * Returns the first item of category 5 whose latitude is within 0.001 degrees of lat, or null.
	 * For 52.365, a latitude strictly between 52.364 and 52.366 matches.
	 */
	POI noteMarkerAt(FriendsMap map, double lat) {
		for (Overlay o : map.getOverlays())
			if (o instanceof POIOverlay)
				for (int i = 0; i < ((POIOverlay<?>) o).size(); i++) {
					POI poi = (POI) ((POIOverlay<?>) o).getItem(i).object;
					if (Math.abs(poi.Lat - lat) < 1e-3 && poi.POICategoryId == 5) return poi;
				}
		return null;
	}

	void send(AddPostItActivity add, String text) {
		((EditText) add.findViewById(R.id.txtNotes)).setText(text);
		add.findViewById(R.id.btnSend).performClick();
	}

	@Test
	public void aNoteIsSavedAtTheLastLocationAndShowsOnTheOpenMap() {
		saveLogin("ann@example.com", "sail4ever");
		locateAt(52.3650, 4.8800);
		MapActivity mapScreen = Robolectric.buildActivity(MapActivity.class).setup().get();
		FriendsMap map = (FriendsMap) mapScreen.findViewById(R.id.mapView);
		waitFor(() -> map.getOverlays().size() > 1 && ((POIOverlay<?>) map.getOverlays().get(1)).size() > 0);
		assertNull(noteMarkerAt(map, 52.365));
		shadowOf(mapScreen).clickMenuItem(0);
		// The empty-bodied loop below skips any login screens the menu click started and keeps the
		// first other intent, which opens the note editor. If no such intent follows,
		// getNextStartedActivity returns null and the loop throws NullPointerException.
		Intent intent;
		while ((intent = shadowOf(mapScreen).getNextStartedActivity()).getComponent().getClassName().equals(LoginActivity.class.getName()));
		AddPostItActivity add = Robolectric.buildActivity(AddPostItActivity.class, intent).setup().get();
		send(add, "Shallow here at low tide.");
		// The map is not reopened, so the marker appearing shows that the open map took in the
		// saved note.
		waitFor(() -> add.isFinishing() && noteMarkerAt(map, 52.365) != null);
		assertEquals("Shallow here at low tide.", noteMarkerAt(map, 52.365).Description);
	}

	@Test
	public void lengthRulesShowToastsAndARefusedSaveShowsTheDialog() {
		SettingsManager.getSharedObject().load(context);
		AddPostItActivity add = Robolectric.buildActivity(AddPostItActivity.class).setup().get();
		// Five characters are refused as too short and 201 as too long, while six pass the length
		// checks and go on to the save.
		send(add, "12345");
		assertEquals(add.getString(R.string.Message_short), ShadowToast.getTextOfLatestToast());
		// new char[201] holds only '\0', so the replace yields 201 'x' characters.
		send(add, new String(new char[201]).replace('\0', 'x'));
		assertEquals(add.getString(R.string.Message_long), ShadowToast.getTextOfLatestToast());
		// This test simulates no fix, and the refusal awaited below is the Could_retreive_location
		// message, with the editor left open.
		send(add, "123456");
		// The progress dialog shows first; the refusal's dialog follows it.
		String refused = add.getString(R.string.Could_retreive_location);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& refused.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(add.isFinishing());
	}

	@Test
	public void viewShowsTheNoteItsAuthorAndDate() {
		SettingsManager.getSharedObject().load(context);
		ViewPostItActivity view = Robolectric.buildActivity(ViewPostItActivity.class,
				new Intent("com.lannora.watersporter.ViewPostItActivity").putExtra("ObjectId", 1L)).setup().get();
		TextView message = (TextView) view.findViewById(R.id.lblMessage);
		waitFor(() -> message.getText().length() > 0);
		assertEquals("Nice spot to anchor, quiet at night.", message.getText().toString());
		assertEquals("Bob", ((TextView) view.findViewById(R.id.lblUsername)).getText().toString());
		// startsWith compares only the leading date text, so whatever follows it in the label does
		// not matter.
		assertTrue(((TextView) view.findViewById(R.id.lblDate)).getText().toString().startsWith("3/6/14"));
	}
}
