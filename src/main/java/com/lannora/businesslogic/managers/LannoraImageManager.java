/*
 * Serves image bitmaps from Base64 data cached in the LannoraImages table and asks the server for
 * missing ids. getImageById returns a cached bitmap or null. On a miss it records the id in
 * isLoading and sends a getImage request, and RequestReturned later stores the reply, decodes it
 * and passes it to the ImageListeners. The constructor asks for all images once through getImages.
 * The manager adds itself to ServerManager's listeners while requests are outstanding and removes
 * itself when they finish.
 */
package com.lannora.businesslogic.managers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteMisuseException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.lannora.baseobjects.LannoraImageObject;
import com.lannora.businesslogic.base.Base64;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.base.XMLRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Caches images in the LannoraImages table, fetches missing ones from the server and passes decoded
 * results to ImageListeners.
 */
public class LannoraImageManager implements ServerListener {
	public interface ImageListener {
		public void ImageReturned(Bitmap bitmap,LannoraImageObject object);
	}
	
	private static LannoraImageManager _instance; 
	
	
	public final HashSet<ImageListener> listeners = new HashSet<ImageListener>();
	/**
	 * Ids with a getImage request in flight; getImageById checks it so one id is not requested
	 * twice.
	 */
	private final HashSet<Long> isLoading = new HashSet<Long>();
	
	/**
	 * Time of the last notification in milliseconds; notifyListeners uses it to drop calls in the
	 * same or an earlier millisecond.
	 */
	private long lastNotification = 0;
	private  DatabaseManager databaseManager;
	public LannoraImageManager(Context currentContext) {
		databaseManager = DatabaseManager.getSharedObject(currentContext);
		// Registered before getImages is sent so that its reply reaches RequestReturned.
		ServerManager.getSharedObject().listeners.add(this);
		
		LannoraImageObject image = new LannoraImageObject();
		image.getImages();
	}
	
	
	/**
	 * Synchronized, so concurrent first calls build one instance.
	 */
	public synchronized static LannoraImageManager getSharedObject(Context currentContext) {
		if(_instance == null)
			_instance = new LannoraImageManager(currentContext);
		return _instance;
	}
	
	
	@Override
	public void RequestLoading() {}
	@Override
	public void RequestReturned(ServerRequest request) {
		if(request.objectName == "LannoraImageObject" && request.methodName == "getImage") {
			ArrayList<LannoraImageObject> images = (ArrayList<LannoraImageObject>)request.result;
			if(images.size() > 0) {
				LannoraImageObject image = images.get(0);
				// Every returned row is cached, but only the first is decoded and passed to
				// listeners.
				storePhotosInDB(images);
				
				try {
					byte[] buffer = Base64.decode(image.Data);
					Bitmap photoBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
					
					// Marks the bitmap as 160 dpi, Android's baseline density, so it is scaled
					// like an mdpi resource. Data that does not decode gives no bitmap to pass on.
					if (photoBitmap != null) {
						photoBitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
						notifyListeners(photoBitmap,image);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				Long imageKey = new Long(image.Id);
				// Breaking right after the removal keeps the loop from stepping the iterator
				// again, which would throw ConcurrentModificationException.
				for(Long loadingId : isLoading) {
					if(loadingId.equals(imageKey)) {
						isLoading.remove(loadingId);
						break;
					}
				}
				
				// Stops listening once nothing is pending; getImageById and a getUser reply
				// register the manager again.
				if(isLoading.size() == 0)
					ServerManager.getSharedObject().listeners.remove(this);
			} else {
				// An empty reply clears the id taken from the request's ImageId parameter, so a
				// later getImageById may ask again.
				isLoading.remove(Long.valueOf(((XMLRequest) request).params.get("ImageId")));
			}
		} else if(request.objectName == "LannoraImageObject" && request.methodName == "getImages") {
			ArrayList<LannoraImageObject> images = (ArrayList<LannoraImageObject>)request.result;
			storePhotosInDB(images);
			//Remove Server Listener
			ServerManager.getSharedObject().listeners.remove(this);
		} else if(request.objectName == "User" && request.methodName == "getUser") {
			// A getUser reply re-registers the manager so its later image replies are received.
			ServerManager.getSharedObject().listeners.add(this);
		}
	}

	@Override
	public void RequestFailed(ServerRequest request) {
		if(request.objectName == "LannoraImageObject" && request.methodName == "getImage") {
			// The id may be asked for again on a later lookup.
			isLoading.remove(Long.valueOf(((XMLRequest) request).params.get("ImageId")));
		} else  if(request.objectName == "LannoraImageObject") {
			@SuppressWarnings("unused")
			String reason = request.methodName;
		} else if(request.objectName == "User" && request.methodName == "getUser") {
		}
	}
	
	
	/**
	 * Each insertOrThrow failure is swallowed per row, so an Id already present keeps its old row.
	 * For example, with id 5 stored and replies for 5 and 7, only 7 is added.
	 */
	public synchronized void storePhotosInDB(ArrayList<LannoraImageObject> images) {
		SQLiteDatabase sqdb = databaseManager.getWritableDatabase();
		if (sqdb.isOpen()) {
			try
			{
				System.out.println("storePhotosInDB:"+images.size());
				for(LannoraImageObject photo : images) {
						try{
							ContentValues contentValues = new ContentValues();
							contentValues.put("Id",photo.Id);
							contentValues.put("Name",photo.Name);
							contentValues.put("Data",photo.Data);
							sqdb.insertOrThrow("LannoraImages", null, contentValues);
						} catch (SQLiteException ex) {
						}
				}
			} catch (SQLiteConstraintException ex) {
				ex.printStackTrace();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null on a miss, on a decode problem or while a fetch is pending; the fetched image
	 * arrives later through ImageListener.ImageReturned.
	 */
	public synchronized Bitmap getImageById(long imageId) {
		Bitmap photoBitmap = null;
		SQLiteDatabase sqdb = databaseManager.getReadableDatabase();
		if (sqdb.isOpen()) {
			String selectQuery = "SELECT Data FROM LannoraImages WHERE Id=?";
			Cursor cursor = null;
			int resultCount = 0;
			try {
				cursor = sqdb.rawQuery(selectQuery, new String[]{""+imageId});
				resultCount = cursor.getCount();
				if (resultCount!=0)
				{
					cursor.moveToFirst();
					// A row with null Data throws into the generic catch; resultCount is already
					// 1, so no server request follows and null is returned.
					if (cursor.getString(0)==null)
						throw new IOException("No data");
					byte[] buffer = Base64.decode(cursor.getString(0));
					photoBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
					// No null check here: undecodable data makes this throw into the generic
					// catch, and the method returns null.
					photoBitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
				}
			} catch(IllegalStateException ex){
				ex.printStackTrace();
			} catch(SQLiteMisuseException ex) {
				ex.printStackTrace();
			} catch(Exception ex) {
				ex.printStackTrace();
			} finally {
				if(cursor != null) {
					cursor.deactivate();
					cursor.close();
				}
			}
			
			// resultCount is 0 only when no row exists or the query failed before counting, and
			// only then is a fetch started.
			if(resultCount == 0 && !isLoading.contains(new Long(imageId))) {
					//No Bitmap stored in the database, we perform a server call now
					isLoading.add(new Long(imageId));
					// Registered before the request goes out so that the reply is received.
					ServerManager.getSharedObject().listeners.add(this);
					LannoraImageObject imageRequest = new LannoraImageObject();
					imageRequest.getImage(""+imageId);
				}
			}
			return photoBitmap;
	}
	
	public void insertImage(LannoraImageObject image) {
		SQLiteDatabase sqdb = databaseManager.getWritableDatabase();
		// Deleting first lets the insert replace an existing row. The delete runs outside the
		// transaction, and Name is not written, so it is left null.
		sqdb.delete("LannoraImages", "Id=?", new String[]{(new Long(image.Id)).toString()});
		sqdb.beginTransaction();
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("Id",image.Id);
			contentValues.put("Data",image.Data);
			sqdb.insertOrThrow("LannoraImages", null, contentValues);
			
			sqdb.setTransactionSuccessful();
		} catch(SQLiteException e) {
			e.printStackTrace();
		} finally {
			sqdb.endTransaction();}
	}
	
	
	public void notifyListeners(final Bitmap bitmap,final LannoraImageObject image) {
		long now = (new Date()).getTime();
		// Strict comparison: a second call in the same millisecond as the last is dropped, e.g.
		// two images both decoded at t=1000 notify only once.
		if (now > lastNotification) {
			lastNotification = now;
			for(final ImageListener listener : listeners) {
				
				// Activity listeners run on their UI thread; all others are called on the thread
				// that calls notifyListeners.
				if (listener instanceof Activity) {
					Activity activity = (Activity) listener;
					activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.ImageReturned(bitmap,image);
							}
						});
				} else {
					listener.ImageReturned(bitmap,image);
				}
			}
		}
	}
}
