/*
 * Draws the user's position on the map: a translucent filled circle with a stronger outline, whose
 * radius shows the accuracy in meters at the current zoom, and a location icon over the centre.
 * The public latitude, longitude and accuracy are set from outside and read on every draw, while
 * the paint, GeoPoint and Point are reused across draws.
 */
package com.lannora.watersporter.views.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import com.lannora.watersporter.R;

import microsoft.mappoint.TileSystem;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MyLocationOverlay extends Overlay {
	public double latitude;
	public double longitude;
	/**
	 * Accuracy radius in meters, 50 by default; draw turns it into pixels.
	 */
	public int accuracy = 50;
	
	private final Point mMapCoords = new Point();

	 protected final Paint mCirclePaint = new Paint();
	private final GeoPoint mGeoPoint = new GeoPoint(0, 0); // for reuse

	private Bitmap myLocationBitmap;
	/**
	 * Display density; the icon is drawn shifted left and up by scale*7+0.5 pixels, e.g. 11 px at
	 * density 1.5.
	 */
	private final float scale;
	
	public MyLocationOverlay(final Context ctx) {
		super(ctx);
		this.scale = ctx.getResources().getDisplayMetrics().density;
		
		final BitmapDrawable myLocationImage =(BitmapDrawable) ctx.getResources().getDrawable(R.drawable.mylocation);

		// Alpha 0 here is overwritten in draw, which sets 50 for the fill and 200 for the outline
		// on each pass.
		mCirclePaint.setARGB(0, 0, 150, 250);
		mCirclePaint.setAntiAlias(true);

		this.myLocationBitmap = myLocationImage.getBitmap();
	}
	
	@Override
	protected void draw(final Canvas c, final MapView osmv, final boolean shadow) {

		final MapView.Projection pj = osmv.getProjection();
		// Meters covered by one pixel at this latitude and zoom; dividing the accuracy by it gives
		// the radius in pixels, e.g. 50 m at 2.5 m/px gives 20 px, with fractions truncated by the
		// int cast.
		final double metersPerPixel = TileSystem.GroundResolution(latitude, osmv.getZoomLevel());
		// Converts to microdegrees by truncation, e.g. 52.3712345 becomes 52371234.
		this.mGeoPoint.setCoordsE6((int) (latitude * 1E6), (int) (longitude * 1E6));
		
		// Projects the reused point into mMapCoords, the position used for the circles and the
		// icon.
		pj.toMapPixels(this.mGeoPoint, this.mMapCoords);
		// Set up the paint for the filled circle
		mCirclePaint.setAlpha(50);
		mCirclePaint.setStyle(Paint.Style.FILL);
		// Determine the radius of the circle
		int radius = (int) (this.accuracy/metersPerPixel);
		// Draw the circle
		c.drawCircle(this.mMapCoords.x, this.mMapCoords.y, radius, mCirclePaint);
		
		// Draw the outline
		mCirclePaint.setAlpha(200);
		// The outline reuses the same paint and radius, so it traces the edge of the filled
		// circle.
		mCirclePaint.setStyle(Paint.Style.STROKE);
		c.drawCircle(this.mMapCoords.x, this.mMapCoords.y, radius, mCirclePaint );
		
		// Draw the location icon
		c.drawBitmap(this.myLocationBitmap, mMapCoords.x - (this.scale*7+.5f), mMapCoords.y - (this.scale*7+.5f), mCirclePaint);

	}

}
