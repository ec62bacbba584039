/*
 * A CheckBoxPreference with no added behaviour; its only constructor passes the Context on.
 */
package com.gartalin.tvshell.weather.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;

/**
 * A city row in SettingActivity's city list; checked marks the selected city.
 */
public class CityPreference extends CheckBoxPreference {
    public CityPreference(Context context) {
        super(context);
    }
}
