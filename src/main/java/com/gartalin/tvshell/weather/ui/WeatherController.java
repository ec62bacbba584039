/*
 * Keeps the weather of the active city for display and tells a registered Callbacks when to drop
 * and load its bitmaps. The active city's row is read from the weather content provider, and its
 * stored bytes are rebuilt into a WeatherItem through a Parcel. loadNewWeatherBitmap then works
 * out how many forecast days are still current, sets mCurFailedString when data is missing or
 * stale, records the city's position and hands the item, or null, to the callback. start registers
 * a time-tick receiver and does a first read, clear undoes both, and the notify methods let the
 * settings screen trigger a reread or reload through the one instance shared by getInstance.
 */
package com.gartalin.tvshell.weather.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.util.Log;
import android.widget.Toast;

import com.gartalin.tvshell.R;
import com.gartalin.tvshell.weather.WeatherItem;
import com.gartalin.tvshell.weather.provider.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WeatherController {
    private Context mContext;
    private WeatherItem mWeatherItem;
    private Callbacks mCallbacks;
    /**
     * Number of provider rows and the 1-based position of the active one, both set by
     * getCurPosition.
     */
    private int mTotalSize;
    private int mCurCityPos;
    /**
     * Day of month last seen, compared on each time tick to spot a new day.
     */
    private int mDayOfMonth;
    /**
     * Forecast days still current, reset to 4 before each check and lowered when the forecast date
     * has aged.
     */
    public int mCurValidDay;
    public boolean mIsRefresh = false;
    public boolean mIsNoCity = false;
    /**
     * Message for the last failure, picked by updateFailedString.
     */
    public String mCurFailedString;
    public boolean mBDegreeUnit;
    /**
     * City name from the last active row read.
     */
    public String mNewCity;
    private static WeatherController sInstance;

    /**
     * Handler bound to the thread that builds the controller; message 0 reloads the bitmaps and 1
     * shows the refreshing toast.
     */
    private MyHandler mHandler = new MyHandler();

    private WeatherController(Context _context) {
        this.init(_context);
    }

    /**
     * The context from the first call is kept for the life of the instance; later calls ignore
     * theirs.
     */
    public static synchronized WeatherController getInstance(Context _context) {
        if (null == sInstance) {
            Log.d("Controller", "create weather controller");
            sInstance = new WeatherController(_context);
        }
        return sInstance;
    }

    private void init(Context context) {
        this.mContext = context;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        mDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Only one callback is kept; a new one replaces the old, and without one loadNewWeatherBitmap
     * does nothing.
     */
    public void registerCallback(Callbacks mCallbacks) {
        this.mCallbacks = mCallbacks;
    }

    public void start() {
        this.registerReceiver(mContext);
        this.refreshWeather(mContext);
    }

    /**
     * Undoes start: unregisters the tick receiver and frees the current item's bitmaps.
     */
    public void clear() {
        this.unRegisterReceiver();
        this.recycleWeatherItemBitmap(mWeatherItem);
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    loadNewWeatherBitmap();
                    break;
                case 1:
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.weather_refreshing),
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    private BroadcastReceiver mWeatherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ACTION_TIME_TICK arrives once a minute and only to receivers registered in code, as
            // here; each tick checks for a new day.
            if (Intent.ACTION_TIME_TICK.equals(action)) {
                handleDateChanged();
            }
        }
    };

    private void refreshWeather(Context context) {
        Cursor c = null;
        byte[] getData = null;
        String select = "city_actived ==1 ";
        String[] projection = new String[] {
                "city",
                "unit",
                "weather_data"
        };
        try {
            c = context.getContentResolver().query(Constants.CONTENT_URI,
                    projection, select, null, null);
            // Each active row overwrites the values of the one before, so with several the last
            // row wins.
            if (c != null && c.moveToFirst()) {
                do {
                    mNewCity = c.getString(0);
                    // Any positive unit value means true here, while getWeatherItem treats any
                    // non-zero value as true.
                    mBDegreeUnit = c.getLong(1) > 0;
                    getData = c.getBlob(2);
                } while (c.moveToNext());
            } else {
                // No active row or no cursor: show the no-city message with no item; finally still
                // closes the cursor after this return.
                Log.d("Controller", "update: no selected city");
                mIsRefresh = false;
                updateFailedString(5);
                recycleWeatherItemBitmap(mWeatherItem);
                loadNewWeatherBitmap();
                return;
            }
        } catch (Exception e) {
            // A failed query is only logged and leaves getData null, which leads to the no-data
            // message below.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // get weather item by city
        if (getData != null) {
            Parcel dest = Parcel.obtain();
            // unmarshall leaves the read position at the end, so it is reset to 0 before the item
            // is read back.
            dest.unmarshall(getData, 0, getData.length);
            dest.setDataPosition(0);
            mWeatherItem = WeatherItem.CREATOR.createFromParcel(dest);
            dest.recycle();
        } else {
            recycleWeatherItemBitmap(mWeatherItem);
            // Code 2 has no case of its own in updateFailedString and gives the no-data message.
            updateFailedString(2);
        }
        loadNewWeatherBitmap();
    }

    /**
     * Returns how many of the four forecast days are still valid for the
     * given forecast date, or 404 if the date is empty.
     */
    private int paserValidDay(String date_in) {
        if (date_in == null || date_in.equals("")) {
            return 404;
        }
        int validDay = 0;
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.US);
        try {
            Date d1 = formatter.parse(date_in);
            Date d2 = new Date();
            long diff = d2.getTime() - d1.getTime();
            // Whole days since the forecast date are taken from a four-day window: a date read 30
            // hours after its midnight gives 4 - 1 = 3. A date not yet passed gives 0, as does a
            // parse failure, and more than four days gives a negative value.
            long e = diff > 0 ? (4 - diff / (24 * 60 * 60 * 1000)) : 0;
            validDay = (int) e;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return validDay;
    }

    private void registerReceiver(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            context.registerReceiver(mWeatherReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unRegisterReceiver() {
        try {
            mContext.unregisterReceiver(mWeatherReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the day count, lets the callback free its current bitmap, then checks the forecast
     * date before handing the item over.
     */
    public void loadNewWeatherBitmap() {
        if (null != mCallbacks) {
            mIsNoCity = false;
            mCurValidDay = 4;
            mCallbacks.srcBmpRecycle();
            if (mWeatherItem != null) {
                String dateStr = mWeatherItem.mForecastInformation.mForcastDate;
                int validDay = paserValidDay(dateStr);
                // At or below 0 the forecast is stale; 1 to 3 means only the later days are
                // current; 404 means no date; 4 keeps everything.
                if (validDay <= 0) {
                    recycleWeatherItemBitmap(mWeatherItem);
                    updateFailedString(3);
                } else if (validDay < 4) {
                    Log.d("Controller", "validDay below four");
                    mCurValidDay = validDay;
                    // Index 4 - mCurValidDay is the first day still current: with 3 valid days it
                    // is entry 1, with 1 it is entry 3. A missing icon there drops the whole item.
                    if (mWeatherItem.mForecastConditions[4 - mCurValidDay].mIconPath == null) {
                        recycleWeatherItemBitmap(mWeatherItem);
                        updateFailedString(2);
                    }
                } else if (validDay == 404) {
                    recycleWeatherItemBitmap(mWeatherItem);
                    updateFailedString(2);
                }
            }
            getCurPosition();
            // The item may be null here, because every recycle call above also clears
            // mWeatherItem.
            mCallbacks.loadWeatherBitmap(mWeatherItem);
        }
    }

    /** Update the message which will show to user. */
    private void updateFailedString(int type) {
        // Codes 0, 1, 3, 5, 7 and 8 have their own text; any other code, including 2, gives the
        // no-data text.
        switch (type) {
            case 0:
                mCurFailedString = mContext.getResources()
                        .getString(R.string.weather_city_unknown);
                break;
            case 1:
                mCurFailedString = mContext.getResources()
                        .getString(R.string.connect_failed);
                break;
            case 3:
                mCurFailedString = mContext.getResources()
                        .getString(R.string.weather_out_of_date);
                break;
            case 5:
                mCurFailedString = mContext.getResources()
                        .getString(R.string.weather_no_city);
                break;
            case 7:
                mCurFailedString = mContext.getResources()
                        .getString(R.string.weather_service_unavailable);
                break;
            case 8:
                mCurFailedString = mContext.getResources()
                        .getString(R.string.weather_update_failed);
                break;
            default:
                mCurFailedString = mContext.getResources()
                        .getString(R.string.weather_no_data);
                break;
        }
    }

    /**
     * Same read as refreshWeather but only returns the item, or null when there is no active row,
     * no data or the query fails; it still updates mNewCity and mBDegreeUnit.
     */
    private WeatherItem getWeatherItem(Context context) {
        Cursor c = null;
        byte[] getData = null;
        WeatherItem item = null;
        String select = "city_actived ==1 ";
        String[] projection = new String[] {
                "city",
                "unit",
                "weather_data"
        };
        try {
            c = context.getContentResolver().query(Constants.CONTENT_URI,
                    projection, select, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    mNewCity = c.getString(0);
                    mBDegreeUnit = (c.getInt(1) != 0);
                    getData = c.getBlob(2);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // get weather item by city
        if (getData != null) {
            Parcel dest = Parcel.obtain();
            dest.unmarshall(getData, 0, getData.length);
            dest.setDataPosition(0);
            item = WeatherItem.CREATOR.createFromParcel(dest);
            dest.recycle();
        }
        return item;
    }

    private void getCurPosition() {
        int curPos = 0;
        Cursor c = null;
        // No filter, so every row is read and the active one's position can be counted.
        String select = null;
        String[] projection = new String[] {
                "city",
                "city_actived"
        };
        mTotalSize = 0;
        try {
            c = mContext.getContentResolver().query(Constants.CONTENT_URI,
                    projection, select, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    mTotalSize = c.getCount();
                    curPos++;
                } while (!(c.getInt(1) == 1) && c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        mCurCityPos = curPos;
    }

    /**
     * Only a new day reloads; the stored item is rechecked against the date without reading the
     * provider again.
     */
    private void handleDateChanged() {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            int day = cal.get(Calendar.DAY_OF_MONTH);
            if (day != mDayOfMonth) {
                mIsRefresh = false;
                mDayOfMonth = day;
                loadNewWeatherBitmap();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rereads the item and shows the given reason's message when there is none, or the
     * unknown-city message when the item has no city name. SyncCurrentWeatherTask calls this from
     * its worker thread with reason 1 when the network is down.
     */
    public void notifyUpdateFailure(int reason) {
        try {
            recycleWeatherItemBitmap(mWeatherItem);
            mWeatherItem = getWeatherItem(mContext);
            if (mWeatherItem == null) {
                Log.v("Controller", "mWeatherItem = null");
                updateFailedString(reason);
            } else if (mWeatherItem.mForecastInformation.mCity == null
                    || mWeatherItem.mForecastInformation.mCity.equals("")) {
                recycleWeatherItemBitmap(mWeatherItem);
                updateFailedString(0);
            }
            mIsRefresh = false;
            loadNewWeatherBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same no-city state that refreshWeather shows when no row is active.
     */
    public void update4NoCity() {
        try {
            mIsRefresh = false;
            updateFailedString(5);
            recycleWeatherItemBitmap(mWeatherItem);
            loadNewWeatherBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the unit changes; the stored item is reused rather than reread.
     */
    public void notifyUnitChange(boolean unit) {
        try {
            mBDegreeUnit = unit;
            mIsRefresh = false;
            loadNewWeatherBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like notifyUpdateFailure, but a missing item always gives the no-data message.
     */
    public void notifyDataChange() {
        try {
            recycleWeatherItemBitmap(mWeatherItem);
            mWeatherItem = getWeatherItem(mContext);
            if (mWeatherItem == null) {
                Log.v("Controller", "mWeatherItem = null");
                updateFailedString(2);
            } else if (mWeatherItem.mForecastInformation.mCity == null
                    || mWeatherItem.mForecastInformation.mCity.equals("")) {
                recycleWeatherItemBitmap(mWeatherItem);
                updateFailedString(0);
            }
            mIsRefresh = false;
            loadNewWeatherBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the bitmaps of the first four forecast entries of the given item, then clears
     * mWeatherItem whichever item was passed, so the display falls back to its message. A null
     * item changes nothing.
     */
    private void recycleWeatherItemBitmap(WeatherItem weatherItem) {
        if (weatherItem != null) {
            for (int i = 0; i < 4; i++) {
                if (weatherItem.mForecastConditions[i].mBitmap != null) {
                    weatherItem.mForecastConditions[i].mBitmap.recycle();
                    weatherItem.mForecastConditions[i].mBitmap = null;
                }
            }
            mWeatherItem = null;
            System.gc();
        }
    }

    /**
     * Implemented by whatever displays the weather: srcBmpRecycle is called before each load, then
     * loadWeatherBitmap with the item or null.
     */
    public interface Callbacks {
        public void srcBmpRecycle();
        public void loadWeatherBitmap(WeatherItem item);
    }

}
