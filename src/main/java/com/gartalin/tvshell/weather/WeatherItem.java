/*
 * Holds one city's weather as plain strings and moves it through a Parcel. writeToParcel writes
 * the city, the forecast date, then eight strings for each of the four day slots. CREATOR hands
 * the Parcel to the private constructor, which reads them back in exactly that order. Every string
 * field starts empty except mIconPath, which starts null, and the no-argument constructor always
 * fills all four slots.
 */
package com.gartalin.tvshell.weather;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One city's weather: where and when it was forecast, and four day slots (slot 0 is today and
 * also holds the current conditions). Stored in the provider as marshalled Parcel bytes.
 */
public class WeatherItem implements Parcelable {
    public ForecastInformation mForecastInformation = new ForecastInformation();
    /**
     * Both parcel methods loop over this array, so changing its length changes how many strings
     * are written and read.
     */
    public ForecastCondition[] mForecastConditions = new ForecastCondition[4];

    public WeatherItem() {
        for (int i = 0; i < mForecastConditions.length; i++) {
            mForecastConditions[i] = new ForecastCondition();
        }
    }

    private WeatherItem(Parcel in) {
        // Calling this() first fills all four slots, so the loop below writes into existing
        // objects. The read order must match writeToParcel field for field, since a Parcel carries
        // no names: 2 + 4 x 8 = 34 strings in all.
        this();
        mForecastInformation.mCity = in.readString();
        mForecastInformation.mForcastDate = in.readString();
        for (ForecastCondition condition : mForecastConditions) {
            condition.mDate = in.readString();
            condition.mTempC = in.readString();
            condition.mHumidity = in.readString();
            condition.mCondition = in.readString();
            condition.mWindCondition = in.readString();
            condition.mLow = in.readString();
            condition.mHigh = in.readString();
            condition.mIconPath = in.readString();
        }
    }

    /**
     * Writes the text fields only; mBitmap is a runtime cache and is not carried.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mForecastInformation.mCity);
        dest.writeString(mForecastInformation.mForcastDate);
        for (ForecastCondition condition : mForecastConditions) {
            dest.writeString(condition.mDate);
            dest.writeString(condition.mTempC);
            dest.writeString(condition.mHumidity);
            dest.writeString(condition.mCondition);
            dest.writeString(condition.mWindCondition);
            dest.writeString(condition.mLow);
            dest.writeString(condition.mHigh);
            dest.writeString(condition.mIconPath);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<WeatherItem> CREATOR = new Parcelable.Creator<WeatherItem>() {
        @Override
        public WeatherItem createFromParcel(Parcel in) {
            return new WeatherItem(in);
        }

        @Override
        public WeatherItem[] newArray(int size) {
            return new WeatherItem[size];
        }
    };

    /** The city name and the date the forecast was made (yyyy-MM-dd). */
    public static class ForecastInformation {
        public String mCity = "";
        public String mForcastDate = "";
    }

    /** One day's conditions. Only slot 0 gets mTempC, mHumidity and mWindCondition. */
    public static class ForecastCondition {
        public String mDate = "";
        public String mTempC = "";
        public String mHumidity = "";
        public String mCondition = "";
        public String mWindCondition = "";
        public String mLow = "";
        public String mHigh = "";
        // Set by WeatherHelper once the condition is matched; null until then.
        public String mIconPath = null;
        /**
         * Not parcelled, so it is null in any item read back from a Parcel.
         */
        public Bitmap mBitmap;
    }
}
