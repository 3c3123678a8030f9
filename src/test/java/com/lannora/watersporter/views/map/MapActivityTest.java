/*
 * Tests the map screen, its POI overlay, the POI list and the ticker views against the stub
 * server, with a fixed last GPS location. `openMap` places the device, builds the activity and
 * waits for markers. Then `overlay`, `marker`, `tap` and `wideGroup` find and press overlay items.
 * `started` pops the next intent that is not a login screen. The fields hold the current activity,
 * its controller and the map, and later helpers depend on `openMap` having set them.
 */
package com.lannora.watersporter.views.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.baseobjects.POI;
import com.lannora.businesslogic.managers.LannoraImageManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.watersporter.R;
import com.lannora.watersporter.StubTest;
import com.lannora.watersporter.views.login.LoginActivity;
import com.lannora.watersporter.views.settings.MapMarkerSettings;

import java.time.Duration;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * A fixed 320x640 dp screen keeps the map's view size, and therefore its grouping, the same on
 * every run.
 */
@Config(qualifiers = "w320dp-h640dp")
public class MapActivityTest extends StubTest {

	ActivityController<MapActivity> controller;
	Activity activity;
	FriendsMap map;

	/** Opens the map at the device's last location (52.37, 4.89) and waits for its markers. */
	void openMap() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.37);
		here.setLongitude(4.89);
		here.setTime(System.currentTimeMillis());
		// The location is simulated before the activity is built, so the map opens at it.
		shadowOf((LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
		controller = Robolectric.buildActivity(MapActivity.class).setup();
		activity = controller.get();
		map = (FriendsMap) activity.findViewById(R.id.mapView);
		waitFor(() -> overlay().size() > 0);
	}

	/**
	 * Returns the first POI overlay on the map, or null while none is attached.
	 */
	POIOverlay<?> overlay() {
		for (Overlay o : map.getOverlays())
			if (o instanceof POIOverlay) return (POIOverlay<?>) o;
		return null;
	}

	OverlayItem marker(String title) {
		for (int i = 0; i < overlay().size(); i++)
			if (overlay().getItem(i).getTitle().equals(title)) return overlay().getItem(i);
		return null;
	}

	/** Taps a marker: osmdroid's overlay hands the hit item to the map's gesture listener. */
	void tap(OverlayItem item) {
		// Compares references, so only the given item is tapped; idling then runs whatever the tap
		// posted.
		for (int i = 0; i < overlay().size(); i++)
			if (overlay().getItem(i) == item) map.onItemSingleTapUp(i, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Finds a group whose radius is over 15 metres; such groups appear once the map is zoomed out.
	 */
	OverlayItem wideGroup() {
		for (int i = 0; i < overlay().size(); i++)
			if (((POI) overlay().getItem(i).object).GroupRadiusInMeters > 15) return overlay().getItem(i);
		return null;
	}

	Intent started() {
		Intent i;
		// Login intents are skipped. An intent with no component ends the loop, so intents that
		// name only an action are returned. When the queue is empty, null is returned.
		while ((i = shadowOf(activity).getNextStartedActivity()) != null && i.getComponent() != null
				&& i.getComponent().getClassName().equals(LoginActivity.class.getName()));
		return i;
	}

	@Test
	public void mapShowsGroupsFriendsAndPOIsAroundTheLastLocation() {
		saveLogin("ann@example.com", "sail4ever");
		openMap();
		// The stub data around this point gives seven markers, groups included.
		assertEquals(7, overlay().size());
		OverlayItem group = marker("2 places");
		assertEquals(2, ((POI) group.object).GroupCount);
		Bitmap badge = ((BitmapDrawable) group.getMarker(0)).getBitmap();
		// The badge width is 28 dp rounded to pixels, for example 28 * 2.0 + 0.5 = 56.5, cast to
		// 56 at density 2.
		assertEquals((int) (28 * activity.getResources().getDisplayMetrics().density + 0.5f), badge.getWidth());
		LannoraImageManager images = LannoraImageManager.getSharedObject(context);
		Bitmap bob = ((BitmapDrawable) marker("Bob").getMarker(0)).getBitmap();
		// Bob's marker carries his image 7, drawn at an offset within the marker bitmap.
		assertEquals(images.getImageById(7).getPixel(2, 2), bob.getPixel(4, 4));
		Bitmap finn = ((BitmapDrawable) marker("Finn").getMarker(0)).getBitmap();
		Bitmap nobody = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.default_user)).getBitmap();
		// Finn has no image of his own, so his marker shows the default user drawable.
		assertEquals(nobody.getPixel(16, 16), finn.getPixel(18, 18));
		Bitmap bridge = ((BitmapDrawable) marker("Magere Brug").getMarker(0)).getBitmap();
		assertTrue(bridge.sameAs(images.getImageById(3)));
	}

	@Test
	public void tappingAPOIRunsItsActionAndAGroupListsOrZooms() {
		openMap();
		tap(marker("Nice spot to anchor"));
		Intent view = started();
		assertEquals("com.lannora.watersporter.ViewPostItActivity", view.getAction());
		// The POI's action runs as an action-only intent carrying the object id 1.
		assertEquals(1, view.getLongExtra("ObjectId", 0));
		tap(marker("2 places"));
		Intent list = started();
		assertEquals(POIListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(52.379, list.getDoubleExtra("lat", 0), 1e-6);
		// The list is started with radius 0 and the group's latitude.
		assertEquals(0, list.getLongExtra("radius", -1));
		map.getController().setZoom(11);
		// Zooming out regroups the markers only after the posted work has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> wideGroup() != null);
		tap(wideGroup());
		// Tapping a wide group zooms in instead of opening a list, so no intent is queued.
		assertTrue(map.getZoomLevel() > 11);
		assertNull(started());
	}

	@Test
	public void nearingAPOIShowsItsBannerAndLeavingItHidesIt() {
		openMap();
		View banner = activity.findViewById(R.id.dialogView);
		// A new intent with coordinates moves the device next to a POI. The map recentres there
		// and shows that POI's banner.
		controller.newIntent(new Intent().putExtra("latitude", 52.3845).putExtra("longitude", 4.893));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> banner.getVisibility() == View.VISIBLE);
		// E6 values are microdegrees, so dividing by 1E6 gives degrees.
		assertEquals(52.3845, map.getMapCenter().getLatitudeE6() / 1E6, 1e-4);
		assertEquals("Westerdok Marina", ((TextView) activity.findViewById(R.id.dialogTitle)).getText().toString());
		banner.performClick();
		Intent page = started();
		assertEquals("com.lannora.watersporter.WebViewController", page.getAction());
		assertEquals(3, page.getLongExtra("ObjectId", 0));
		// Moving back to the start point leaves the POI's range and hides the banner.
		controller.newIntent(new Intent().putExtra("latitude", 52.37).putExtra("longitude", 4.89));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> banner.getVisibility() == View.GONE);
	}

	@Test
	public void optionsMenuAddsNotesForUsersAndLocksOnTheLocation() {
		SensorManager sensors = (SensorManager) context.getSystemService(android.content.Context.SENSOR_SERVICE);
		// An orientation sensor is added so locking on the location has a sensor to listen to.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		openMap();
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		// Item 0 is missing for an anonymous user and appears after login.
		assertNull(menu.findItem(0));
		SessionManager.getSharedObject().doLogin(activity, "ann@example.com", "sail4ever");
		waitFor(() -> SessionManager.getSharedObject().user.RoleId > 0);
		activity.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(0));
		shadowOf(activity).clickMenuItem(0);
		assertEquals(AddPostItActivity.class.getName(), started().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(2);
		assertEquals(MapMarkerSettings.class.getName(), started().getComponent().getClassName());
		// Moving the centre away first shows that locking recentres the map on the device.
		map.getController().setCenter(new GeoPoint(52.0, 4.0));
		shadowOf(activity).clickMenuItem(1);
		assertTrue(map.lockOnLocation);
		assertEquals(52.37, map.getMapCenter().getLatitudeE6() / 1E6, 1e-3);
		com.lannora.businesslogic.managers.LocationManager locations = com.lannora.businesslogic.managers.LocationManager.getSharedObject(context);
		// Locking registers the location manager with the sensor manager; unlocking removes it
		// again.
		assertTrue(shadowOf(sensors).hasListener(locations));
		shadowOf(activity).clickMenuItem(1);
		assertFalse(map.lockOnLocation);
		assertFalse(shadowOf(sensors).hasListener(locations));
	}

	@Test
	public void poiListShowsThePOIsAroundItsPointAndATapRunsTheirActions() {
		// The radius goes in as a long; the map's tap test reads it with getLongExtra.
		Intent intent = new Intent(context, POIListActivity.class).putExtra("lat", 52.379).putExtra("lon", 4.904).putExtra("radius", 0L);
		POIListActivity list = Robolectric.buildActivity(POIListActivity.class, intent).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.poiList);
		waitFor(() -> rows.getAdapter().getCount() == 2);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Marina Sixhaven", ((TextView) row.findViewById(R.id.poilist_text)).getText().toString());
		rows.performItemClick(row, 0, 0);
		// Pointing the field at the list lets `started` read that activity's queue.
		activity = list;
		Intent page = started();
		assertEquals("com.lannora.watersporter.WebViewController", page.getAction());
		assertEquals(1, page.getLongExtra("ObjectId", 0));
	}

	@Test
	public void aClosedMapLeavesTheSharedListeners() {
		openMap();
		// After a full teardown, neither the activity nor the map may stay in the shared server or
		// location listener lists.
		controller.pause().stop().destroy();
		assertFalse(ServerManager.getSharedObject().listeners.contains(activity));
		assertFalse(ServerManager.getSharedObject().listeners.contains(map));
		com.lannora.businesslogic.managers.LocationManager locations = com.lannora.businesslogic.managers.LocationManager.getSharedObject(context);
		assertFalse(locations.sensorlisteners.contains(activity));
		assertFalse(locations.listeners.contains(map));
	}

	@Test
	public void poiListPausedBeforeItsAnswerShowsItOnResume() {
		Intent intent = new Intent(context, POIListActivity.class).putExtra("lat", 52.379).putExtra("lon", 4.904).putExtra("radius", 0L);
		// Pausing before the answer arrives checks that resume still shows the rows and leaves no
		// dialog open.
		POIListActivity list = Robolectric.buildActivity(POIListActivity.class, intent).create().start().resume().pause().resume().get();
		ListView rows = (ListView) list.findViewById(R.id.poiList);
		waitFor(() -> rows.getAdapter().getCount() == 2);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tickersKeepCyclingTheirTexts() {
		for (View ticker : new View[] { new TickerView(context), new TickerLabel(context, "") }) {
			// Laying out and drawing starts each ticker's animation.
			ticker.layout(0, 0, 200, 30);
			ticker.draw(new Canvas(Bitmap.createBitmap(200, 30, Bitmap.Config.ARGB_8888)));
			Animation cycle = ticker.getAnimation();
			// The first call at time 0 sets the start. The call at 12000 ms must still return
			// true, which shows the animation keeps repeating.
			cycle.getTransformation(0, new Transformation());
			cycle.getTransformation(6000, new Transformation());
			assertTrue(cycle.getTransformation(12000, new Transformation()));
		}
	}
}
