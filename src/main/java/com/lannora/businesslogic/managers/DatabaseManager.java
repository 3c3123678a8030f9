/*
 * Owns the single SQLiteOpenHelper for the app's database: it creates the fixed tables on first
 * open and hands every manager the same cached SQLiteDatabase handle. The read and write getters
 * share one field and reopen only when it is null or closed. clearDB empties user-specific tables,
 * including any table whose name is a key in the "createdTables" preferences, and then closes that
 * shared handle.
 */
package com.lannora.businesslogic.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

/**
 * Database Helper Class for managing SqLite DB
 */
public class DatabaseManager extends SQLiteOpenHelper{
	private static DatabaseManager instance;
	public static final String PREFS_NAME = "LannoraPreference";
	
	public Context context;
	
	/**
	 * Each call replaces the stored context with the application context, which outlives any
	 * Activity passed in.
	 */
	public static DatabaseManager getSharedObject(Context context) {
		if(instance == null)
			instance = new DatabaseManager(context.getApplicationContext());
		instance.context = context.getApplicationContext();
		return instance;
	}
	
	private static final String DATABASE_NAME = "LannoraDataBase.db";
	private static final int DATABASE_VERSION = 1;

	
	/**
	 * Public lock object; nothing in these files synchronizes on it.
	 */
	public volatile Object lock = new Object(); 
	private volatile SQLiteDatabase database;
	
	
	/**
	 * Constructor should be private to prevent direct instantiation.
	 * make call to static method "getSharedObject" instead
	 * @param context
	 */
    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Returns the cached handle while it is open. After clearDB closes it, the next call here or
     * in getReadableDatabase opens a new one.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (database == null || !database.isOpen()) {
        	database = super.getWritableDatabase();
        	database.setLockingEnabled(true);
        	}
        return database;
    }

    /**
     * Shares the field with getWritableDatabase, so either getter may return a handle that the
     * other opened.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        if (database == null || !database.isOpen()) {
        	database = super.getReadableDatabase();
        	database.setLockingEnabled(true);
	     }
	     return database;
    }

    
    /**
     * Creating the tables when the database is first created
     */
    @Override
	public void onCreate(SQLiteDatabase db) {
    	// SQLiteOpenHelper runs onCreate only when the database file does not exist yet, so later
    	// schema edits here do not reach existing installs.
    	db.execSQL("CREATE TABLE Messages(Id INTEGER PRIMARY KEY,SenderUserId INTEGER,ReceipentUserId INTEGER,Message TEXT,DeletedBySender INTEGER,DeletedByReceipent INTEGER,IsRead INTEGER,CreatedAt DATE)");
        
        db.execSQL("CREATE TABLE LannoraImages(Id INTEGER PRIMARY KEY,Name TEXT NULL,Data TEXT NULL,LastUsage DATE)");
        
        db.execSQL("CREATE TABLE Friends(Id INTEGER PRIMARY KEY,UserName TEXT,StateId INTEGER,Longitude TEXT,Latitude TEXT,LannoraImageObjectId INTEGER,IsBlocked INTEGER,InvitationSent INTEGER,IsOwner INTEGER,FriendHasAccepted INTEGER)");
    	
       // The unique constraint rejects a second row with the same Value, ObjectName and Key.
       db.execSQL("CREATE TABLE AggregatedObjectType(Id INTEGER PRIMARY KEY, Value TEXT, ObjectName TEXT, Key LONG, CONSTRAINT uc_row UNIQUE (Value,ObjectName,Key))");
    	
    }
    
	/**
	 * Clear all the interesting tables to reflect the data on a new user.
	 */
	public void clearDB(){
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DELETE FROM Messages");
		db.execSQL("DELETE FROM Friends");
		// Each key in this preferences file is used as a table name.
		SharedPreferences prefs = context.getSharedPreferences("createdTables", Context.MODE_PRIVATE);
		Map<String,?> allPrefs = prefs.getAll();
		for(String item : allPrefs.keySet()){
			try{	
				// A failure for one key, such as a table that does not exist, is swallowed so the
				// remaining tables are still cleared.
				db.execSQL("DELETE FROM "+item);			
			}catch(Exception e){}
		}
        // Closes the shared cached handle, so code still holding it must fetch a new one through
        // the getters.
        db.close();
	}
	
	
    /**
     * Nothing to upgrade for the current database version
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
