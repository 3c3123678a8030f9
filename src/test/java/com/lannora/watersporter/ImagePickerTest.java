/*
 * Drives ImagePickerActivity against a gallery of three rows in MediaStoreStandIn and the stub
 * backend. open() taps grid cells and presses send; the tests then read back through XMLRequest
 * what the server stored, or check the latest toast. Photo sizes are given to Robolectric's bitmap
 * factory for each content URI, so the scaled JPEGs that arrive can be measured. One test logs in
 * first; the other stays anonymous and expects its send to fail.
 */
package com.lannora.watersporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.lannora.baseobjects.LannoraImageObject;
import com.lannora.businesslogic.base.XMLRequest;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.businesslogic.managers.SettingsManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

/** Legacy graphics: the shadow media store hands out bitmaps of the sizes the test gives per image. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImagePickerTest extends StubTest {

	@Before
	public void gallery() {
		// Registers the provider under the media authority so the activity's gallery queries reach
		// it; every thumbnail comes back as the same 96 × 96 bitmap.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
		// One wide, one tall and one small photo, so scaling can be checked in both directions.
		photo(2, 1200, 1000);
		photo(1, 300, 2000);
		photo(3, 200, 100);
	}

	private void photo(long taken, int width, int height) {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/" + taken + ".jpg");
		row.put(MediaStore.Images.Media.DATE_TAKEN, taken);
		Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		// Bitmaps decoded from this URI report these dimensions.
		ShadowBitmapFactory.provideWidthAndHeightHints(uri, width, height);
	}

	/**
	 * Each number in taps names a cell. Zero or more clicks that cell's thumbnail; a negative
	 * value item-clicks cell -n on the grid, so cell 0 can only be tapped through its thumbnail.
	 * Send is pressed after all the taps.
	 */
	private ImagePickerActivity open(int... taps) {
		ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class,
				new Intent().putExtra("ObjectId", 42L)).setup().get();
		GridView grid = picker.findViewById(R.id.PhoneImageGrid);
		shadowOf(grid).populateItems();
		// populateItems creates the adapter's views; all three gallery rows must be present.
		assertEquals(3, grid.getChildCount());
		for (int cell : taps)
			if (cell < 0)
				grid.performItemClick(grid.getChildAt(-cell), -cell, -cell);
			else
				grid.getChildAt(cell).findViewById(R.id.thumbImage).performClick();
		picker.findViewById(R.id.sendButton).performClick();
		return picker;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<LannoraImageObject> images(long id) {
		// Asks the stub for one image id synchronously, through the same request type the app
		// uses.
		XMLRequest r = new XMLRequest(new LannoraImageObject(), "LannoraImageObject", "getImage");
		r.params.put("ImageId", "" + id);
		return (ArrayList<LannoraImageObject>) r.SendSynchronized();
	}

	private static int[] size(LannoraImageObject image) throws Exception {
		// Data holds Base64 JPEG (the MIME decoder accepts line breaks); ImageIO gives the pixel
		// size that was uploaded.
		java.awt.image.BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(image.Data)));
		return new int[] { jpeg.getWidth(), jpeg.getHeight() };
	}

	@Test
	public void selectedImagesAreScaledAndSentForTheMediaList() throws Exception {
		saveLogin("ann@example.com", "sail4ever");
		SettingsManager.getSharedObject().load(context);
		SessionManager.getSharedObject().doLogin(context, "ann@example.com", "sail4ever");
		waitFor(() -> SessionManager.getSharedObject().user.RoleId > 0);
		// Cells 0 and 1 are tapped once and cell 2 twice; the last assert expects the second tap
		// to leave cell 2 unselected.
		ImagePickerActivity picker = open(0, 1, 2, 2);
		waitFor(picker::isFinishing);
		assertEquals(context.getString(R.string.ImageUploadingDone), ShadowToast.getTextOfLatestToast());
		// The two uploads are expected under ids 8 and 9.
		LannoraImageObject tall = images(8).get(0), big = images(9).get(0);
		assertEquals(42, tall.MediaListId);
		assertEquals(42, big.MediaListId);
		// Both arrive at 0.4 of the hinted size: 300 × 2000 becomes 120 × 800, and 1200 × 1000
		// becomes 480 × 400.
		assertEquals("[120, 800]", java.util.Arrays.toString(size(tall)));
		assertEquals("[480, 400]", java.util.Arrays.toString(size(big)));
		assertTrue(images(10).isEmpty());
	}

	@Test
	public void noneSelectedShowsToastAndRefusedUploadStaysOpen() {
		// A thumbnail tap and then an item click on cell 1; the test expects this pair to leave
		// nothing selected, so send only shows a toast and the screen stays.
		ImagePickerActivity picker = open(1, -1);
		waitFor(() -> context.getString(R.string.NoImagesSelected).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(picker.isFinishing());

		// Nobody is logged in here, so the upload is expected to be refused and the picker to stay
		// open.
		ImagePickerActivity anonymous = open(-2);
		waitFor(() -> context.getString(R.string.ImageUploadingError).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(anonymous.isFinishing());
	}
}
