/*
 * Static helpers that convert between degrees and map pixels at a zoom level, and mask a bitmap.
 */
package com.lannora.businesslogic.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import microsoft.mappoint.TileSystem;

/**
 * Web-mercator arithmetic for the map (through osmdroid's TileSystem) and a bitmap helper.
 */
public class Helper {

	/** The zoom level at which the longitudes from west to east span the given pixel width. */
	public static double boundsToZoom(double eastLon, double westLon, double pixelWidth) {
		// A span of zero or less means the box crosses the antimeridian: east -170 and west 170
		// give -340, plus 360 is 20 degrees.
		double span = eastLon - westLon;
		if (span <= 0)
			span += 360;
		// Solves pixelWidth = span / 360 × tileSize × 2^zoom for zoom. A span of 360 over one tile
		// width gives zoom 0, and the result may be fractional or negative.
		return Math.log(pixelWidth * 360 / (span * TileSystem.getTileSize())) / Math.log(2);
	}

	/** The longitude the given number of pixels east of lon at the zoom level. */
	public static double adjustLonByPixels(double lon, int pixels, int zoom) {
		// Latitude 0 is used because the x pixel depends only on longitude; the result keeps six
		// decimals through the E6 value.
		Point point = TileSystem.LatLongToPixelXY(0, lon, zoom, null);
		return TileSystem.PixelXYToLatLong(point.x + pixels, point.y, zoom, null).getLongitudeE6() / 1E6;
	}

	/** The latitude the given number of pixels north of lat at the zoom level. */
	public static double adjustLatByPixels(double lat, int pixels, int zoom) {
		Point point = TileSystem.LatLongToPixelXY(lat, 0, zoom, null);
		// Pixel y grows southward, so subtracting the pixels moves north.
		return TileSystem.PixelXYToLatLong(point.x, point.y - pixels, zoom, null).getLatitudeE6() / 1E6;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), pixels, pixels, paint);
		// SRC_IN keeps the bitmap only where the rounded rectangle was drawn, leaving the corners
		// transparent in the ARGB_8888 output.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
