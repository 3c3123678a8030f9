/*
 * Lets the user tick gallery images in a grid and uploads them, shrunk to fit 480 by 800 and
 * encoded as Base64 JPEG, under the media list id from the starting intent. On each resume
 * getImages queries the MediaStore and refills parallel arrays indexed by grid position, which
 * ImageAdapter reads to draw thumbnails and toggle selection flags. The send button runs an
 * AsyncTask that decodes, scales and encodes each flagged image off the UI thread, then passes the
 * list to saveImages. The activity is a ServerListener only between onResume and onPause, and
 * closes itself when the saveImages reply arrives.
 */
package com.lannora.watersporter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lannora.baseobjects.LannoraImageObject;
import com.lannora.businesslogic.base.Base64;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.ServerManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ImagePickerActivity extends LannoraActivity implements AdapterView.OnItemClickListener, ServerListener {
	ProgressDialog progressDialog;
	protected GridView imagegrid;
	private ImageAdapter imageAdapter;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before setContentView, because LannoraActivity.setContentView reads it to
		// highlight tab 3, the btnNext2Me button.
		this.selectedTab = 3;
		setContentView(R.layout.a_imagepicker);

		imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
		imagegrid.setOnItemClickListener(this);

		imageAdapter = new ImageAdapter();

		imagegrid.setAdapter(imageAdapter);

		progressDialog = new ProgressDialog(this);

		Button cameraButton = (Button) findViewById(R.id.cameraButton);
		cameraButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Only launches the camera and waits for no result; new photos show up because
				// onResume reruns getImages when the user comes back.
				Intent i = new Intent("android.media.action.STILL_IMAGE_CAMERA");
				startActivity(i);
			}
		});

		Button sendButton = (Button) findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View v) {
				progressDialog.show(0, getString(R.string.CroppingImages));

				AsyncTask<Void, Void, ArrayList<LannoraImageObject> > imageCropTask = new AsyncTask<Void, Void, ArrayList<LannoraImageObject> >() {
					@Override
					protected ArrayList<LannoraImageObject> doInBackground(final Void... params) {
						int len = thumbnailsselection.length;

						ArrayList<LannoraImageObject> newImages = new ArrayList<LannoraImageObject>();

						Intent intent = getIntent();
						// Every uploaded image gets this media list id; if the starting intent has
						// no ObjectId extra, 0 is used.
						long mediaListId = intent.getLongExtra("ObjectId", 0);

						for (int i = 0; i < len; i++) {
							if (thumbnailsselection[i]) {
								try {

									LannoraImageObject newImage = new LannoraImageObject();
									newImage.MediaListId = mediaListId;

									// ids[i] is the MediaStore _ID stored by getImages at the same
									// grid position, so this URI points at the full image behind
									// that thumbnail.
									Uri selectedImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + ids[i]);
									Bitmap selectedImageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);

									int width = selectedImageBitmap.getWidth();
									int height = selectedImageBitmap.getHeight();

									// Width is capped first, then height using the already reduced
									// width, so both bounds hold. Example: 960x1280 becomes
									// 480x640 and passes the height check; 600x2000 becomes
									// 480x1600, then 240x800. Integer division rounds down, and
									// Math.max keeps each side at least 1 pixel.
									if (width > MAX_WIDTH || height > MAX_HEIGHT) {
										// scale down to fit the bounds, keeping the aspect ratio
										if (width > MAX_WIDTH) {
											height = Math.max(1, height * MAX_WIDTH / width);
											width = MAX_WIDTH;
										}

										if (height > MAX_HEIGHT) {
											width = Math.max(1, width * MAX_HEIGHT / height);
											height = MAX_HEIGHT;
										}

										System.out.println("RESIZING TO " + width + " " + height);

										selectedImageBitmap = Bitmap.createScaledBitmap(selectedImageBitmap, width, height, false);
									}

									ByteArrayOutputStream bytes = new ByteArrayOutputStream();
									// Re-encoded as JPEG at quality 80 whatever the source format,
									// then Base64 turns the bytes into the string stored in Data.
									selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);

									newImage.Data = Base64.encodeBytes(bytes.toByteArray());

									newImages.add(newImage);

								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

						return newImages;
					}

					@Override
					protected void onPostExecute(final ArrayList<LannoraImageObject> result) {
						progressDialog.dismiss();

						// With nothing selected or nothing readable, no request is sent.
						if (result.size() == 0) {
							Toast.makeText(getApplicationContext(), getString(R.string.NoImagesSelected), Toast.LENGTH_LONG).show();
						} else {
							progressDialog.show(0, getString(R.string.Sending));

							LannoraImageObject saveRequest = new LannoraImageObject();

							// The server's answer comes back through RequestReturned or
							// RequestFailed below, which look for object name LannoraImageObject
							// and method saveImages.
							saveRequest.saveImages(result);
						}
					}
				};

				imageCropTask.execute();
			}
		});
	}


	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) ImagePickerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// count is set by getImages, so the grid is empty until the first onResume has run the
			// query.
			return count;
		}

		public Object getItem(final int position) {
			return position;
		}

		public long getItemId(final int position) {
			return position;

		}

		/**
		 * Views are recycled, so listeners, bitmap and checked state are rebound on each
		 * call. Selection lives in thumbnailsselection, indexed by position, not in the CheckBox.
		 */
		public View getView(final int position, View convertView, final ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.a_imagepicker_item, null);
				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final CheckBox checkbox = holder.checkbox;

			// Built anew on each bind so it captures this call's position; flipping the flag and
			// the CheckBox together keeps them in step.
			final View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (thumbnailsselection[position]) {
						checkbox.setChecked(false);
						thumbnailsselection[position] = false;
					} else {
						checkbox.setChecked(true);
						thumbnailsselection[position] = true;
					}
				}
			};

			holder.checkbox.setOnClickListener(onClickListener);
			holder.imageview.setOnClickListener(onClickListener);

			Bitmap thumbBitmap = MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), ids[position],
					MediaStore.Images.Thumbnails.MICRO_KIND, null);

			holder.imageview.setImageBitmap(thumbBitmap);
			holder.checkbox.setChecked(thumbnailsselection[position]);
			holder.id = position;
			return convertView;
		}
	}

	class ViewHolder {
		CheckBox checkbox;
		ImageView imageview;
		int id;
	}

	private int count;
	/**
	 * ids, arrPath and thumbnailsselection are parallel arrays of length count, indexed by grid
	 * position; they start empty so nothing is shown or sent before getImages runs.
	 */
	private boolean[] thumbnailsselection = new boolean[0];
	private String[] arrPath = new String[0];
	private int[] ids = new int[0];

	private void getImages() {
		// Only rows whose DATE_TAKEN is not 0 are returned, in ascending DATE_TAKEN order, so
		// position 0 is the oldest dated image.
		final String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
		final String orderBy = MediaStore.Images.Media.DATE_TAKEN;

		// Stores all the images from the gallery in Cursor

		Cursor imagecursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Media.DATE_TAKEN + "!=?", new String[] {"0"}, orderBy);

		final int image_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
		final int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
		// All three arrays are replaced, so any ticks made before a reload are cleared.
		this.count = imagecursor.getCount();
		ids = new int[this.count];
		arrPath = new String[this.count];
		thumbnailsselection = new boolean[this.count];
		for (int i = 0; i < this.count; i++) {
			imagecursor.moveToPosition(i);
			ids[i] = imagecursor.getInt(image_column_index);
			arrPath[i] = imagecursor.getString(dataColumnIndex);
		}
		imagecursor.close();
	}

	@Override
	public void onPause() {
		ServerManager manager = ServerManager.getSharedObject();
		// Removed from the shared listener list, so server callbacks reach this activity only
		// between onResume and onPause.
		manager.listeners.remove(this);

		super.onPause();
	}

	@Override
	public void onResume() {
		ServerManager manager = ServerManager.getSharedObject();
		manager.listeners.add(this);
		getImages();
		imageAdapter.notifyDataSetChanged();
		imagegrid.setSelection(imageAdapter.getCount());
		super.onResume();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Clicking anywhere in a cell acts like clicking its CheckBox: performClick runs the
		// listener set in getView, which flips thumbnailsselection.
		CheckBox checkbox = (CheckBox)view.findViewById(R.id.itemCheckBox);
		checkbox.performClick();
	}

	@Override
	public void RequestReturned(final ServerRequest r) {
		// Only responses to LannoraImageObject.saveImages are handled. All other requests are
		// ignored.
		if (r.objectName == "LannoraImageObject" && r.methodName == "saveImages") {
			progressDialog.dismiss();
			Toast.makeText(this.getApplicationContext(), getString(R.string.ImageUploadingDone), Toast.LENGTH_LONG).show();
			this.finish();
		}

	}

	@Override
	public void RequestFailed(final ServerRequest r) {
		if (r.objectName == "LannoraImageObject" && r.methodName == "saveImages") {
			progressDialog.dismiss();
			// Unlike success, the picker stays open with its selection intact, so the user can
			// press send again.
			Toast.makeText(this.getApplicationContext(), getString(R.string.ImageUploadingError), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void RequestLoading() {
		// Do nothing

	}

	private static final int MAX_WIDTH = 480;
	private static final int MAX_HEIGHT = 800;
}
