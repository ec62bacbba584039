/*
 * Keeps an in-memory map of weather cities that mirrors rows in a content provider, along with the
 * selected city and the temperature unit. createInstance must run before getInstance, and it
 * stores the application's ContentResolver in a static field that every provider call here uses.
 * load reads all rows and swaps in a fresh map under a lock, taking the selection and unit from
 * the active row. Mutators change the cached state first and then write to the provider; only
 * setTempUnit writes on a background task.
 */
package com.gartalin.tvshell.weather.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.gartalin.tvshell.weather.provider.Constants;
import com.gartalin.tvshell.weather.service.WeatherHelper;

import java.util.HashMap;

public class WeatherSyncManager {
	/**
	 * Held only while load replaces the map, unit and selection together.
	 */
	private final Object mLock = new Object();
	private HashMap<String, WeatherCityItem> mWeatherCityData = new HashMap<String, WeatherCityItem>();
	private String mSelectedCity;
	private boolean mInitUnit;
	/**
	 * Static, so each createInstance call replaces it even when the singleton already exists.
	 */
	protected static ContentResolver mDataBase;
	private static WeatherSyncManager sRef;

	/**
	 * Checks that the WeatherSyncManager instance was created before trying to
	 * get it
	 */
	private static void checkInstanceIsCreated() {
		if (sRef == null) {
			throw new IllegalStateException(
					"WeatherSyncManager::createInstance() needs to be called"
							+ " before WeatherSyncManager::getInstance()");
		}
	}

	/**
	 * @return the current singleton instance
	 */
	public static synchronized WeatherSyncManager getInstance() {
		checkInstanceIsCreated();
		return sRef;
	}

	/**
	 * Creates the singleton instance if needed
	 * 
	 * @throws IllegalArgumentException
	 *             if you pass in a null context
	 * @param context
	 *            the Context used to get the ContentResolver
	 * @return the singleton instance
	 */
	public static synchronized WeatherSyncManager createInstance(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Invalid context argument");
		}
		Context appContext = context.getApplicationContext();
		mDataBase = appContext.getContentResolver();

		if (sRef == null) {
			sRef = new WeatherSyncManager();
		}
		return sRef;
	}

	/**
	 * Loads the city list data from the database in the current thread.
	 */
	public void load(){
		Cursor cur = null;
		HashMap<String, WeatherCityItem> dataItem = new HashMap<String, WeatherCityItem>();
		String savedCity = null;
		boolean savedUnit = false;
		try {
			cur = mDataBase.query(
					Constants.CONTENT_URI, // content uri
					new String[] { "city",
							"city_actived", "unit" },
					null, null, "city ASC");
			if (cur != null && cur.moveToFirst()) {
				do {
					String city = cur.getString(0);
					// Inside do-while, continue jumps to the moveToNext condition, so rows with a
					// blank name are skipped, not ending the loop.
					if (city == null || city.equals("")) {
						continue;
					}
					WeatherCityItem item = new WeatherCityItem();
					// Only positive values count as true: 1 gives true, while 0 or -1 give false.
					item.beSelected = (cur.getLong(1) > 0) ? true : false;
					item.beUnit = (cur.getLong(2) > 0) ? true : false;
					// If several rows are flagged active, the last one in ascending city order
					// wins.
					if(item.beSelected){
						savedCity = city;
						savedUnit = item.beUnit;
					}
					dataItem.put(city,item);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			// On failure, whatever rows were read so far still replace the old map below.
			e.printStackTrace();
		}finally {
			if(cur != null)
				cur.close();
		}
		// With no active row, the selection becomes null and the unit false.
		synchronized (mLock) {
			mWeatherCityData.clear();
			mWeatherCityData = dataItem;
			mInitUnit = savedUnit;
			setSelectedCity(savedCity);
		}
	}
	
	/**
	 * Reads the provider directly rather than the cached map; returns the last active row's city,
	 * or null if none matches or the query fails.
	 */
	public String getCurSelectedCity() {
		Cursor c = null;
		String city = null;
		String where = "city_actived ==1 ";
		String[] projection = new String[] {"city"};
		try {
			c = mDataBase.query(Constants.CONTENT_URI,
					projection,
					where, null, null);
			if (c != null && c.moveToFirst()) {
				do {
					city = c.getString(0);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return city;
	}

	public synchronized void setSelectedCity (String savedCity){
		mSelectedCity = savedCity;
	}
	
	public synchronized String getSelectedCity() {
		return mSelectedCity;
	}

	/**
	 * Returns the live map, so callers see later changes and their edits change this state.
	 */
	public HashMap<String, WeatherCityItem> getItemData() {
		return mWeatherCityData;
	}
	
	/**
	 * In-memory state of one city; the city name is the key in
	 * mWeatherCityData.
	 */
	public static class WeatherCityItem {
		public boolean beSelected = false;
		public boolean beUnit = false;
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(128);
			sb.append("WeatherCityItem{");
			sb.append(Integer.toHexString(System.identityHashCode(this)));
			sb.append(" Selected (");
			sb.append(beSelected);
			sb.append(" Unit (");
			sb.append(beUnit);
			sb.append(")}");
			return sb.toString();
		}
	}

	public boolean setTempUnit(boolean status){
		boolean beChanged = false;
		// Compared against the unit cached by load; the update below has no where clause, so it
		// rewrites every row.
		if(mInitUnit != status){
			mInitUnit = status;
			beChanged = true; // unit has changed, save it to the database in the background
			new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					ContentValues values = new ContentValues();
					// Reads the field when the task runs, so a later change made before then is
					// what gets written.
					values.put("unit", mInitUnit? 1 : 0); 
					mDataBase.update(Constants.CONTENT_URI, values, null, null);
					return null;
				}
				
			}.execute();
		}
		return beChanged;
	}
    public void addNewItem(String value,WeatherCityItem newItem){
    	// The map changes before the insert, so a failed insert still leaves the entry cached; the
    	// new row gets zeroed update times and no active flag.
    	mWeatherCityData.put(value, newItem);
    	try {
			// the city is a new item;
			ContentValues values = new ContentValues();
			values.put("city", value);
			values.put("unit", newItem.beUnit);
			values.put("update_success_time", 0);
			values.put("update_failure_time", 0);
			mDataBase.insert(Constants.CONTENT_URI, values);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void remove(String key){
    	mWeatherCityData.remove(key);
    	// Only an empty map clears the selection; removing the selected city while others remain
    	// keeps it.
    	if(mWeatherCityData.size() == 0)
    		setSelectedCity(null);
        try {
			mDataBase.delete(Constants.CONTENT_URI, "city=?", new String[] { key });
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Sets the active flag to 1 on the matching row, then reuses the same values with 0 for every
     * other row; beSelected flags in the map are not changed.
     */
    public void changeCitySelected(String setCity){
    	setSelectedCity(setCity);
    	ContentValues values = new ContentValues();
    	values.put("city_actived", 1); 
 	    mDataBase.update(Constants.CONTENT_URI, values, 
 				"city='" + WeatherHelper.preprocessCity(setCity) +"'", null);
        values.put("city_actived", 0); 
 	    mDataBase.update(Constants.CONTENT_URI, values, 
 				"city!='" + WeatherHelper.preprocessCity(setCity) +"'", null);
    }
	/**
	 * Zeroes both update-time columns on every row, since the where clause is null.
	 */
	public void resetAllItemTimes() {
		ContentValues values = new ContentValues();
		values.put("update_success_time", 0);
		values.put("update_failure_time", 0);		
		mDataBase.update(Constants.CONTENT_URI, values, null, null);		
	}
}
