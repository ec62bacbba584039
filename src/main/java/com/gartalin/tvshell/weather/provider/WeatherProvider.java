/*
 * Serves one SQLite table of per-city weather rows through a content provider. onCreate registers
 * URIs for the whole table and for one numeric row id. query, update and delete narrow a row-id
 * URI with appendRowId before touching the database. Writes notify the content resolver so
 * observers see changes. The nested helper creates the table and rebuilds it on any version
 * upgrade.
 */
package com.gartalin.tvshell.weather.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Weather content provider.
 */
public class WeatherProvider extends ContentProvider{

	private WeatherDatabaseHelper weathers;
	private UriMatcher uriMatcher;
	
	private ContentResolver mContentResolver;

	@Override
	public boolean onCreate() {
		// Code 1 is the whole table and code 2 is one row whose numeric id follows the table
		// segment.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.gartalin.weather","weather", 1);
		uriMatcher.addURI("com.gartalin.weather", "weather/#", 2);
		weathers = new WeatherDatabaseHelper(getContext());
		mContentResolver = getContext().getContentResolver();
		return true;
		
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if(uriMatcher.match(uri) == 2){
			// Segment 0 is "weather", so segment 1 is the id; the # pattern admits only digits, so
			// it parses.
			long id = Long.parseLong(uri.getPathSegments().get(1));
			selection = appendRowId(selection, id);
		}
		SQLiteDatabase db = weathers.getReadableDatabase();
		Cursor c = db.query("weather",
				projection, selection, selectionArgs,
				null, null, sortOrder);
		return c;
	}
	@Override
	public String getType(Uri uri) {
		String msg;
		switch (uriMatcher.match(uri)) {
		case 1:
			msg="vnd.android.cursor.dir/weather";
			break;
		case 2: 
			msg="vnd.android.cursor.item/weather";
			break; 
		default:
			throw new IllegalArgumentException("Unknown URI "+uri);
		}
		return msg;
	}
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = weathers.getWritableDatabase();
		long id;
		switch(uriMatcher.match(uri)){
		case 1:
			// insertOrThrow raises an SQLException instead of returning -1. This happens, for
			// example, when the city already has a row, since city is the primary key.
			id = db.insertOrThrow("weather", null, values);
			// The returned URI carries the new row's rowid, which is the value appendRowId matches
			// on.
			Uri newUri = ContentUris.withAppendedId(Constants.CONTENT_URI, id);
			mContentResolver.notifyChange(newUri, null);
			return newUri;
		default:
			throw new IllegalArgumentException("Unknown URI "+uri);
		}
		
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = weathers.getWritableDatabase();
		int deleteCount;
		long id;
		switch(uriMatcher.match(uri)){
		case 1:
			deleteCount=db.delete("weather", selection, selectionArgs);
			break;
		case 2: 
			id = Long.parseLong(uri.getPathSegments().get(1));
			deleteCount = db.delete("weather",
					appendRowId(selection, id), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI "+uri);
		}
		
		// Observers are notified even when no row was removed.
		mContentResolver.notifyChange(uri, null);
		return deleteCount;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = weathers.getWritableDatabase();
		int updateCount = 0;
		long id;
		switch (uriMatcher.match(uri)){
		case 1:
			updateCount = db.update("weather", values, selection, selectionArgs);
			break;
		case 2:
			id = Long.parseLong(uri.getPathSegments().get(1));
			updateCount = db.update("weather", values, appendRowId(selection, id), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI "+uri);
		}
		
		 mContentResolver.notifyChange(uri, null);
		
		return  updateCount;
	}
	/**
	 * Keeps the caller's selection in parentheses so an OR inside it cannot widen the match.
	 * Example: id 5 with "unit=1" gives "rowid=5 AND (unit=1)". The table has no _id column, so
	 * the id is SQLite's rowid, the one insert hands back.
	 */
	private String appendRowId(String selection, long id) {
      return "rowid"
      +"="+id
      +( !TextUtils.isEmpty(selection) ? " AND ("+selection+")" : "" );
    }
	/**
	 * The class is not static, so each instance holds a reference to its enclosing provider.
	 */
	public class WeatherDatabaseHelper extends SQLiteOpenHelper{
		
		public WeatherDatabaseHelper(Context context) {
			// Raising this version makes onUpgrade run on existing databases.
			super(context, "weather.db", null, 4);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// city is the primary key, so each city has at most one row. WeatherHelper writes
			// milliseconds from System.currentTimeMillis into the time columns and a marshalled
			// Parcel into weather_data.
			db.execSQL("CREATE TABLE "+"weather"+" ("+ 
					"city"+" TEXT NOT NULL PRIMARY KEY,"+
					"unit"+" INTERGER,"+
					"update_success_time"+" INTERGER,"+
					"update_failure_time"+" INTERGER,"+
					"city_actived"+" INTERGER,"+
					"weather_data"+" TEXT" +			
             ");");
			
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			 Log.v("WeathersProvider", "Upgrading database from version " + oldVersion + " to "
	                    + newVersion);
			if (oldVersion<2){
				db.execSQL("DROP TABLE IF EXISTS "+"weather");
			} else if (oldVersion<3){
				// only a table that still stands can be altered
				db.execSQL("ALTER TABLE "+"weather"+" "+
			               "ADD COLUMN "+"city_actived"+" "+ "BLOB"+" "+"INTEGER"+";");
			}
			
			// Every upgrade path ends here, so any upgrade drops all stored cities and data and
			// recreates an empty table.
			db.execSQL("DROP TABLE IF EXISTS "+"weather");
			onCreate(db);
		}
		
	}



}
