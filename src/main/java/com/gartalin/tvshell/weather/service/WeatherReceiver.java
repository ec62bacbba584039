/*
 * Turns system broadcasts into WeatherService requests. Time, time-zone and locale changes first
 * reset update_success_time to 0 on every row, so the next check treats each city as overdue.
 * Boot, and a connectivity change that leaves an active network, only request a normal check. A
 * date change starts a separate service action.
 */
package com.gartalin.tvshell.weather.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.gartalin.tvshell.weather.provider.Constants;

/**
 * Receive below intent:
 * <ol>
 * <li>BOOT_COMPLETED</li>
 * <li>TIMEZONE_CHANGED</li>
 * <li>TIME_SET</li>
 * <li>LOCALE_CHANGED</li>
 * <li>DATE_CHANGED</li>
 * <li>CONNECTIVITY_CHANGE</li>
 * </ol>
 */
public class WeatherReceiver extends BroadcastReceiver {
    
    /**
     * Same string as ConnectivityManager.CONNECTIVITY_ACTION.
     */
    private final String CONNECT_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) { 	
        	
            Log.d("WeatherReceiver", "boot completed!But donot need restart fresh-time!");	
            WeatherService.actionCheck(context, false, null);
            
        }else if(Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())){ 	
        	
            Log.d("WeatherReceiver", "timezone changed, restart fresh-time!");
            updateTime(context);
            WeatherService.actionCheck(context, false, null);
            
        }else if(Intent.ACTION_TIME_CHANGED.equals(intent.getAction())){ 	
        	
            Log.d("WeatherReceiver", "time changed, restart fresh-time!");
            updateTime(context);
            WeatherService.actionCheck(context, false, null);
            
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            
            Log.d("WmtWeatherService", "LANGUANGE Changed and refresh weather db");
            updateTime(context);
            WeatherService.actionCheck(context, false, null);   
        } else if (Intent.ACTION_DATE_CHANGED.equals(intent.getAction())) {
            Log.d("WmtWeatherService", "date Changed");
            WeatherService.actionDateChanged(context);
        } else if (CONNECT_CHANGE.equals(intent.getAction())) {
			ConnectivityManager conn = (ConnectivityManager)context
				.getSystemService(Context.CONNECTIVITY_SERVICE);		
			NetworkInfo activeNetworkInfo = conn.getActiveNetworkInfo();
			// Only a change that leaves an active network requests a check; losing the network
			// does nothing here.
			if (activeNetworkInfo != null) {				
				Log.d("WeatherReceiver","NetworkInfo is OK now!!!");
				WeatherService.actionCheck(context, false, null);
			}
		}
    }

    /**
     * A null selection updates every row. With success time 0, now minus 0 exceeds any frequency
     * in hours in checkNearestJob. Every city is then refreshed unless it failed within the last
     * five minutes.
     */
    void updateTime(Context context){
    	ContentValues values = new ContentValues();
		values.put("update_success_time", 0);
    	context.getContentResolver().update(Constants.CONTENT_URI, values, null, null);
    }
}
