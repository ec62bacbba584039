package com.gartalin.tvshell.weather.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gartalin.tvshell.weather.provider.Constants;
import com.gartalin.tvshell.weather.ui.WeatherController;

public class WeatherService extends IntentService {
	/**
	 * Minutes. Used both as the retry delay after a failed refresh and as the wait after a
	 * recorded failure.
	 */
	private final int mFailRetryInterval = 5; // 5min to retry

	public WeatherService() {
		super("WeatherService");
	}

	/**
	 * forceUpdate refreshes regardless of schedule. A non-empty updateCity limits the check to
	 * that city; null or empty checks all cities.
	 */
	public static void actionCheck(Context context, boolean forceUpdate, String updateCity) {
		Intent intent = new Intent();
		intent.setClass(context, WeatherService.class);
		intent.setAction("com.gartalin.weather.Service.intent.action.CHECK_WEATHER");
        intent.putExtra("force_update", forceUpdate);
        intent.putExtra("update_city", updateCity);

		context.startService(intent);
	}
	
    public static void actionDateChanged(Context context){
        Intent intent = new Intent();
        intent.setClass(context, WeatherService.class);
        intent.setAction("com.gartalin.weather.Service.intent.action.WEATHER_CHANGE_DATE");
        context.startService(intent);
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		// Only CHECK_WEATHER is acted on. IntentService handles intents one at a time on a worker
		// thread, so two checks never overlap.
		if (intent.getAction().equals("com.gartalin.weather.Service.intent.action.CHECK_WEATHER")){
			boolean forceUpdate = intent.getBooleanExtra("force_update", false);
			String udateCity = intent.getStringExtra("update_city");
			findNearJobs(forceUpdate, udateCity);
			
		}
	}

	/**
	 * Resolve weather refresh time.
	 * @param forceUpdate indicate update weather now if true, or else.
	 * @param updateCity the city which needs a weather update; null or empty
	 * 		  checks all cities.
	 */
	private void findNearJobs(boolean forceUpdate, String updateCity) {
		WeatherHelper wmtWeather = WeatherHelper.getInstance(getApplication());
		AlarmManager alarmManager = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// Least recently refreshed cities come first.
		String sortOrder = "update_success_time"
				+ " ASC"; // ascending
		// Hours, stored as a string. A negative value means never auto-update, and intervals use
		// its absolute value. The default of 6 gives 21600000 ms.
		long frequency = Long.valueOf(prefs.getString("frequency", "6"));
		// Upper bound for the next alarm: one full interval from now, lowered by any city that
		// falls due sooner.
		long minNextCheckTime = System.currentTimeMillis()
				+ Math.abs(frequency) * 3600000;

		Cursor cursor = null;
		String[] projection = new String[] { "city",
				"city_actived",
				"update_success_time",
				"update_failure_time" };
		String selection = null;
		if (updateCity != null && !updateCity.equals("")) {
			selection = "city" + "='"
					+ WeatherHelper.preprocessCity(updateCity) + "'";
		}

		try {
			cursor = getContentResolver().query(Constants.CONTENT_URI, projection,
					selection, null, sortOrder);
			if (cursor != null && cursor.moveToFirst()) {

				do {
					String checkCity = cursor.getString(0);
					long tmp = cursor.getLong(1); // a positive value marks a selected city
					boolean isSelected = tmp>0;
					long updateSuccessTime = cursor.getLong(2);
					long updateFailureTime = cursor.getLong(3);
					long nextCheckTime;
					if (checkCity == null) {
						Log.i("WeatherService", "weather checkCity is empty");
						nextCheckTime = System.currentTimeMillis()
								+ Math.abs(frequency) * 3600000;
						// continue in a do-while still runs moveToNext, so the loop moves on to
						// the next row.
						continue;
					}		
					
					// check frequency setting is never, don't send weather request
					frequency = Long.valueOf(prefs.getString("frequency", "6"));
					if(forceUpdate){
						Log.i("WeatherService","User update weather manual");
						// 0 means the city is due now.
						nextCheckTime  = 0;
						// A forced refresh of a named city reports results to the UI as if it were
						// selected.
						if(updateCity!=null)
							isSelected=true;
					}else{
					    if(frequency<0){ // NEVER								
								Log.i("WeatherService","continue as setting to never auto update");		
								if(isSelected)
								    WeatherController.getInstance(this).notifyUpdateFailure(4);
								continue;
						}
						nextCheckTime = checkNearestJob(Math.abs(frequency), updateSuccessTime, updateFailureTime);
					}
				

					// If this city is the earliest to be updated, refresh this city, and then mark a fresh next scheduled time.
					if (nextCheckTime == 0) { // Time is up, refresh weather now.
						int res = wmtWeather.refreshWeather(checkCity, isSelected);
						// A failed city is retried in 5 min (300000 ms); a successful one waits a
						// full interval.
						if ( res > 0 ) { // Something gone wrong, retry it after 5min
							nextCheckTime = System.currentTimeMillis()
									+ mFailRetryInterval * 60000;
						} else {
							nextCheckTime = System.currentTimeMillis()
									+ Math.abs(frequency) * 3600000;
						}
					}
					
					
					if (nextCheckTime < minNextCheckTime) {
						minNextCheckTime = nextCheckTime;
					}
				} while (cursor.moveToNext());
			} else{
			    // no selected city! 
			    Log.d("WeatherService", "no selected city");
			    // Reached when the cursor is null or has no rows, including when a named city is
			    // not in the table.
			    WeatherController.getInstance(this).update4NoCity();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
	         if(cursor!=null)
	             cursor.close();
		}
		
		long now = System.currentTimeMillis();
		// Then, set up for the one fresh job that is due
		if (minNextCheckTime > now) { // A new refresh job is needed
			PendingIntent pi = createAlarmIntent(false); 
			// RTC does not wake the device; a sleeping device runs the check at its next wake.
			alarmManager.set(AlarmManager.RTC, minNextCheckTime, pi);
		}
	}

	/**
	 * This method is to determine when is the time to check weather with
	 * current conditions.
	 * 
	 * @param frequency
	 *            indicates the time interval for successive updating.
	 * @param lastUpdateSuccess
	 *            the time that last succeed to update weather
	 * @param lastUpdatefailure
	 *            the time that last to update weather but failed.
	 * @return the time for refreshing weather.
	 */
	public long checkNearestJob(long frequency, long lastUpdateSuccess,
			long lastUpdatefailure) {
		long now = System.currentTimeMillis();
		long nextScheTime;

		// Example: frequency 6 with the last success 7 h ago is overdue. If the last failure was 2
		// min ago, the result is that failure plus 300000 ms, 3 min from now; if it was 10 min
		// ago, the result is 0.
		if ((now - lastUpdateSuccess) > (3600000 * frequency)) { // refresh
																	// timeout
			if ((now - lastUpdatefailure) > (60000 * mFailRetryInterval)) { // after
																			// failureretry,
																			// time
																			// for
																			// update
				nextScheTime = 0;
			} else { // wait retry interval to update weather again
				nextScheTime = (lastUpdatefailure + (60000 * mFailRetryInterval));
			}
		} else { // next schedule Time
			nextScheTime = (lastUpdateSuccess + (3600000 * frequency));
		}
		return nextScheTime;
	}

	private PendingIntent createAlarmIntent(boolean forceUpdate) {
		// The alarm intent carries no extras, so it checks all cities without forcing.
		Intent intent = new Intent();
		intent.setClass(this, WeatherService.class);
		intent.setAction("com.gartalin.weather.Service.intent.action.CHECK_WEATHER");
		PendingIntent pi = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return pi;
	}
}
