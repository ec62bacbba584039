/*
 * Holds the content URI under which WeatherProvider serves the weather table.
 */
package com.gartalin.tvshell.weather.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public interface Constants extends BaseColumns {
 
    public static final Uri CONTENT_URI = Uri.parse("content://com.gartalin.weather/weather");
				
}
