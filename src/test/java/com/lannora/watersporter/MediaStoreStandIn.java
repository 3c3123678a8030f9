/*
 * Content provider backed by an in-memory SQLite table, so the picker's media queries find rows.
 * An insert returns a content URI ending in the new row id, and a query on such a URI is narrowed
 * to that row.
 */
package com.lannora.watersporter;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stands in for the phone's media store (authority "media", MediaStore.Images.Media): image rows
 * (_id, _data, datetaken) that tests insert through the content resolver, queried as the app asks.
 */
public class MediaStoreStandIn extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database that lives only as long as the provider.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images(_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("images", null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
		// A numeric last segment such as …/media/5 selects that one row, replacing any selection
		// the caller passed.
		if (uri.getLastPathSegment().matches("[0-9]+")) {
			selection = "_id=?";
			args = new String[] { uri.getLastPathSegment() };
		}
		return db.query("images", columns, selection, args, null, null, order);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Deletes and updates change nothing and report zero rows.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
