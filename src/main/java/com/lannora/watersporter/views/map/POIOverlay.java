package com.lannora.watersporter.views.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

/**
 * An item overlay that draws each marker rotated by the shared orientation.
 */
public class POIOverlay<T extends OverlayItem> extends ItemizedIconOverlay<OverlayItem> {

    
   	/**
   	 * These are static and shared by all POIOverlay instances. drawAt is synchronized on the class
   	 * because mRect is shared scratch space.
   	 */
   	private static final Rect mRect = new Rect();
   	private static int orientation = 0;
       
   	public POIOverlay(final List<OverlayItem> pList, final Drawable pDefaultMarker,final OnItemGestureListener<OverlayItem> pOnItemGestureListener, final ResourceProxy pResourceProxy) {   
   		super(pList, pDefaultMarker, pOnItemGestureListener, pResourceProxy); 
   	} 
    
   	/**
   	 * populate must run after the item list changes so the overlay rebuilds its state from the new
   	 * items.
   	 */
   	public void replaceAllItems(final List<OverlayItem> items) {
   		this.mItemList.clear();
   		this.mItemList.addAll(items);
   		this.populate(); 
   	}
   	
   	public void setMapOrientation(int aOrientation){
   		// The orientation is static, so setting it on one instance rotates the markers of every
   		// POIOverlay.
   		orientation = aOrientation;
   	}
   	
 
	@Override    
	protected void onDrawItem(final Canvas canvas, final OverlayItem item, final Point curScreenCoords) {
			final Drawable marker = item.getMarker(0);
			final OverlayItem.HotspotPlace hotspot = item.getMarkerHotspot();

			// The bounds are made relative to the hotspot. Offsetting them by x and y below puts
			// the hotspot on the item's screen point.
			boundToHotspot(marker, hotspot);
		
			drawAt(canvas, marker, curScreenCoords.x, curScreenCoords.y, false);
	}   
	    
    /** Draws the marker at the given position, rotated against the map orientation. */
    protected static synchronized void drawAt(final Canvas canvas, final Drawable drawable, final int x, final int y,final boolean shadow) {

            // Restoring to this count undoes the rotation before the next marker is drawn.
            int saveCount = canvas.save();
 
            // copy the rect so that we don't alter the getBounds() rect owned by the drawable:
            drawable.copyBounds(mRect);

            // offset the rect to the item's screen position:
            drawable.setBounds(mRect.left+x , mRect.top+y ,
                               mRect.right+x , mRect.bottom+y );
            
            // rotate the canvas against the map orientation:
            canvas.rotate(360-orientation, x, y);
            // draw the marker:
            drawable.draw(canvas);

            // reset the drawable's bounds back how they were:
            drawable.setBounds(mRect);
            
            // restore the canvas rotation for the next marker item:
            canvas.restoreToCount(saveCount);
    }   

}
