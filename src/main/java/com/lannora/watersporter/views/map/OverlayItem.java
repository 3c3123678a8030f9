/*
 * osmdroid's map item extended with a public object slot, so code holding a marker can get back
 * the object it was made for.
 */
package com.lannora.watersporter.views.map;

import org.osmdroid.util.GeoPoint;

/**
 * osmdroid's OverlayItem with the object it stands for (the POI behind a marker).
 */
public class OverlayItem extends org.osmdroid.views.overlay.OverlayItem {
	public Object object;

	public OverlayItem(String aTitle, String aDescription, GeoPoint aGeoPoint) {
		super(aTitle, aDescription, aGeoPoint);
	}
}
