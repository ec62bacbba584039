/*
 * Robolectric tests of the weather header, the weather settings activity, WeatherService and its
 * broadcast receiver, and the city rows of the provider at Constants.CONTENT_URI. Settings are
 * driven by list clicks and dialogs. Each service start that the app requests is run by hand with
 * runService, which waits until the service stops itself. The header's private TopWeatherView
 * fields are then read by reflection to see what it draws. The helpers share mActivity, mHeader
 * and mSettings, so start must come before openSettings, and openSettings before addCity or
 * select. Each started service intent must also be taken by runService or broadcast before the
 * next check, since getNextStartedService hands them out in order.
 */
package com.gartalin.tvshell.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gartalin.tvshell.Host;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.TVShellActivity;
import com.gartalin.tvshell.TopWeatherView;
import com.gartalin.tvshell.weather.provider.Constants;
import com.gartalin.tvshell.weather.service.WeatherService;
import com.gartalin.tvshell.weather.ui.SettingActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class WeatherTest {
    /**
     * Action of the service intent that the receiver starts for a weather check.
     */
    private static final String CHECK = "com.gartalin.weather.Service.intent.action.CHECK_WEATHER";
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000;
    // rows of the settings list: frequency, unit, the my_cities category, add_city, then the cities by name
    private static final int FREQUENCY = 0, UNIT = 1, ADD_CITY = 3, FIRST_CITY = 4;

    /**
     * Application context, shared by the provider, preferences and alarm checks.
     */
    private final Context mApp = RuntimeEnvironment.getApplication();
    private TVShellActivity mActivity;
    private View mHeader;
    private ActivityController<SettingActivity> mSettingsController;
    private SettingActivity mSettings;

    @Test
    public void headerDrawsTheSelectedCityAndOpensTheSettings() throws Exception {
        start();
        // With no city stored, the header has no item and shows its no-city text.
        assertShown(R.string.weather_no_city);
        openSettings();
        addCity("Paris");
        // Adding a city requested a service start for it; runService performs that fetch before
        // the city is selected.
        runService();
        // Paris is the only city, so it sits in the first city row.
        select(FIRST_CITY, "Paris");
        WeatherItem item = (WeatherItem) header("mWeatherItem");
        assertEquals("18", item.mForecastConditions[0].mTempC);
        assertEquals("partly cloudy", item.mForecastConditions[0].mCondition);
        assertEquals("12", item.mForecastConditions[0].mLow);
        Bitmap icon = BitmapFactory.decodeFile("/system/wmtapp/tvshell-res/partly_cloudy.png");
        // The icon is drawn into the header's bitmap: pixel (32, 32) of the icon must appear at
        // (709, 47) of mWeatherBmp.
        assertEquals(icon.getPixel(32, 32), ((Bitmap) header("mWeatherBmp")).getPixel(709, 47));
    }

    @Test
    public void settingsAddSelectSwitchUnitDeleteAndRefresh() throws Exception {
        start();
        openSettings();
        // The blank name and, below, the repeated Paris must add no rows: 4 fixed rows plus London
        // and Paris make FIRST_CITY + 2 = 6.
        addCity("  ");
        addCity("London");
        runService();
        addCity("Paris");
        runService();
        addCity("Paris");
        // A city that is already listed starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        ListView list = mSettings.getListView();
        assertEquals(FIRST_CITY + 2, list.getCount());

        // Cities are listed by name, so London is row 4 and Paris row 5.
        select(FIRST_CITY + 1, "Paris");
        // mBDegreeUnit starts false, and each click on the unit row flips it.
        assertFalse((Boolean) header("mBDegreeUnit"));
        list.performItemClick(null, UNIT, 0);
        assertTrue("Celsius", (Boolean) header("mBDegreeUnit"));
        list.performItemClick(null, UNIT, 0);
        assertFalse("Fahrenheit", (Boolean) header("mBDegreeUnit"));

        list.performItemClick(null, FREQUENCY, 0);
        Host.idle();
        // The first frequency choice is stored as "1" in the default preferences. The refresh
        // below then sets the next alarm about one hour ahead.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idle();
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(mApp).getString("frequency", null));
        shadowOf(mSettings).clickMenuItem(R.id.refresh);
        // Refresh names the selected city and forces the update.
        Intent refresh = runService();
        assertEquals("Paris", refresh.getStringExtra("update_city"));
        assertTrue(refresh.getBooleanExtra("force_update", false));
        assertAlarmIn(HOUR);

        // deleting the selected last city moves the selection to the one before it
        shadowOf(mSettings).clickMenuItem(R.id.delete_city);
        confirm();
        // The deletion runs as a task, so the header changes only after the queued tasks finish.
        drainTasks();
        assertShown("London");
        // A long click on the one remaining city row asks to delete it. After confirming, only the
        // four fixed rows are left.
        list.getOnItemLongClickListener().onItemLongClick(list, null, FIRST_CITY, 0);
        confirm();
        assertEquals(FIRST_CITY, list.getCount());
        // The header shows the no-city text only once the settings activity has paused.
        mSettingsController.pause();
        assertShown(R.string.weather_no_city);
    }

    @Test
    public void unknownCityAndNoNetworkShowTheirTexts() throws Exception {
        start();
        openSettings();
        addCity("Atlantis");
        runService();
        // An unknown city records a failure time and sets a retry about five minutes later; with
        // no item, the header shows the no-data text.
        assertTrue(row("Atlantis", "update_failure_time") > 0);
        assertAlarmIn(5 * 60000);
        select(FIRST_CITY, mActivity.getString(R.string.weather_no_data));

        // With the network down, the fetch records no failure time, and the header shows the
        // connect-failed text instead.
        Host.setNetwork(false);
        addCity("London");
        runService();
        assertEquals(0, row("London", "update_failure_time"));
        // "Atlantis" sorts before "London", so London is the second city row.
        select(FIRST_CITY + 1, mActivity.getString(R.string.connect_failed));
    }

    @Test
    public void serviceRefreshesDueCitiesIntoTheProviderAndSetsTheAlarm() throws Exception {
        // a store of the first version is upgraded to the current table
        SQLiteDatabase old = mApp.openOrCreateDatabase("weather.db", Context.MODE_PRIVATE, null);
        // The old table has only a city column. start must upgrade the store, or the inserts below
        // could not write the update-time columns.
        old.execSQL("CREATE TABLE weather (city TEXT)");
        old.setVersion(1);
        old.close();
        start();
        ContentResolver cr = mApp.getContentResolver();
        // Both rows have zero update times, so both are due at the next check.
        Uri paris = cr.insert(Constants.CONTENT_URI, city("Paris"));
        cr.insert(Constants.CONTENT_URI, city("London"));
        // The boot broadcast starts a scheduled check. It is not forced, and with no frequency
        // stored the next alarm comes six hours later.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        Intent check = runService();
        assertFalse(check.getBooleanExtra("force_update", true));
        assertAlarmIn(6 * HOUR);
        assertTrue(row("London", "update_success_time") > 0);

        Cursor c = cr.query(paris, new String[] {"weather_data"}, null, null, null);
        assertTrue(c.moveToFirst());
        byte[] data = c.getBlob(0);
        c.close();
        Parcel parcel = Parcel.obtain();
        // weather_data holds a marshalled Parcel. After unmarshall the position is at the end, so
        // it must go back to 0 before the item is read.
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        WeatherItem item = WeatherItem.CREATOR.createFromParcel(parcel);
        assertEquals("Paris", item.mForecastInformation.mCity);
        assertEquals("18", item.mForecastConditions[0].mTempC);
        // Icon paths are stored as files under the shared resource folder.
        assertEquals("/system/wmtapp/tvshell-res/showers.png", item.mForecastConditions[2].mIconPath);
    }

    @Test
    public void receiverStartsTheChecksItNames() throws Exception {
        start();
        ContentValues values = city("Paris");
        // A nonzero success time shows the timezone broadcast clearing it, which makes every city
        // due again.
        values.put("update_success_time", 5);
        mApp.getContentResolver().insert(Constants.CONTENT_URI, values);
        assertEquals(CHECK, broadcast(Intent.ACTION_TIMEZONE_CHANGED).getAction());
        assertEquals(0, row("Paris", "update_success_time"));
        assertEquals("com.gartalin.weather.Service.intent.action.WEATHER_CHANGE_DATE",
                broadcast(Intent.ACTION_DATE_CHANGED).getAction());
        Host.setNetwork(false);
        // With the network down, a connectivity change starts no service, so broadcast returns
        // null.
        assertNull(broadcast("android.net.conn.CONNECTIVITY_CHANGE"));
        Host.setNetwork(true);
        assertEquals(CHECK, broadcast("android.net.conn.CONNECTIVITY_CHANGE").getAction());
    }

    @Test
    public void headerShowsOnlyTheForecastDaysStillValid() throws Exception {
        WeatherItem item = new WeatherItem();
        item.mForecastInformation.mCity = "Paris";
        // Four forecast days, each with an icon that exists.
        for (int i = 0; i < 4; i++) {
            item.mForecastConditions[i].mIconPath = "/system/wmtapp/tvshell-res/sunny.png";
        }
        storeSelected(item, 1);
        start();
        assertShown("Paris");
        // Four days stored one day ago leave mCurValidDay at 3.
        assertEquals("yesterday's forecast starts a day later", 3, header("mCurValidDay"));

        // An icon path outside the resource folder still lets the header show the city.
        item.mForecastConditions[1].mIconPath = "sunny.png";
        storeSelected(item, 1);
        start();
        assertShown("Paris");

        // For a forecast one day old, index 1 is the first day still valid, so its missing icon
        // makes the header show no data.
        item.mForecastConditions[1].mIconPath = null;
        storeSelected(item, 1);
        start();
        assertShown(R.string.weather_no_data);

        // Five days ago is past all four forecast days, so the whole item is out of date.
        storeSelected(item, 5);
        start();
        assertShown(R.string.weather_out_of_date);
    }

    @Test
    public void aFailedRefreshWaitsFiveMinutesBeforeTheNextTry() {
        WeatherService service = new WeatherService();
        long now = System.currentTimeMillis();
        // The arguments read as a 6-hour frequency, last success and last failure. The success 7
        // hours ago is overdue and the failure 10 minutes ago is past its 5-minute wait, so the
        // check is due now (0).
        assertEquals(0, service.checkNearestJob(6, now - 7 * HOUR, now - 10 * 60000));
        // Failure 2 minutes ago: the next try comes at failure + 5 minutes = now + 3 minutes.
        assertEquals(now + 3 * 60000, service.checkNearestJob(6, now - 7 * HOUR, now - 2 * 60000));
        // No failure (0): the next check comes at success + 6 hours = now - 1 hour + 6 hours = now
        // + 5 hours.
        assertEquals(now + 5 * HOUR, service.checkNearestJob(6, now - HOUR, 0));
    }

    private void start() throws Exception {
        // Called again after storeSelected so a new header reads the changed provider row.
        mActivity = Host.start();
        mHeader = mActivity.findViewById(R.id.weather);
    }

    private void openSettings() throws Exception {
        mHeader.performClick();
        // Clicking the header must start SettingActivity. The activity is then built from that
        // exact intent, so it gets the same extras.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        mSettingsController = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        mSettings = mSettingsController.get();
        // The settings load their rows in tasks, and row clicks need the list filled.
        drainTasks();
    }

    /** Waits until the AsyncTasks queued so far (the settings' loads and selections) are done. */
    private static void drainTasks() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after every
        // task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.set(true);
            }
        });
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done.get();
            }
        });
        // Runs the tasks' results that were posted to the main looper after the marker was set.
        Host.idle();
    }

    private void addCity(String name) {
        // The add-city row opens a dialog with a city_name field; the positive button submits the
        // name.
        mSettings.getListView().performItemClick(null, ADD_CITY, 0);
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.city_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private void select(int row, String shown) throws Exception {
        // Selecting a row starts a task, which must finish before the header changes.
        mSettings.getListView().performItemClick(null, row, 0);
        drainTasks();
        assertShown(shown);
    }

    private static void confirm() {
        // The confirmation dialog is shown through the looper, so it is not the latest dialog
        // until after this idle.
        Host.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        Host.idle();
    }

    /** Runs the service on the intent last started and waits until it has done its work. */
    private static Intent runService() throws Exception {
        // Takes the oldest start still queued. startCommand uses start id 1, and the loop then
        // runs the looper until the service has called stopSelf.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        final WeatherService service = Robolectric.buildService(WeatherService.class, intent).create()
                .startCommand(0, 1).get();
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
        return intent;
    }

    private Intent broadcast(String action) {
        mApp.sendBroadcast(new Intent(action));
        Host.idle();
        // The service the receiver started for this action, or null when it started none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private void assertShown(int failure) throws Exception {
        assertShown(mActivity.getString(failure));
    }

    /** The header draws the city's weather, or the failure text when it has no item. */
    private void assertShown(String shown) throws Exception {
        WeatherItem item = (WeatherItem) header("mWeatherItem");
        assertEquals(shown, item != null ? item.mForecastInformation.mCity : header("mCurFailedString"));
    }

    private Object header(String name) throws Exception {
        // Reads a private TopWeatherView field, so renaming that field makes these tests throw
        // NoSuchFieldException.
        Field field = TopWeatherView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(mHeader);
    }

    private void assertAlarmIn(long delay) {
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        long at = shadowOf(am).getNextScheduledAlarm().triggerAtTime;
        // Allows one minute of slack for the time spent between setting the alarm and this check.
        assertEquals(System.currentTimeMillis() + delay, at, 60000);
    }

    private static ContentValues city(String name) {
        ContentValues values = new ContentValues();
        values.put("city", name);
        // Zero success and failure times make the row due at the next check.
        values.put("update_success_time", 0);
        values.put("update_failure_time", 0);
        return values;
    }

    private long row(String city, String column) {
        Cursor c = mApp.getContentResolver().query(Constants.CONTENT_URI, new String[] {column},
                "city=?", new String[] {city}, null);
        // Fails the test when no row matches the city.
        assertTrue(c.moveToFirst());
        long value = c.getLong(0);
        c.close();
        return value;
    }

    /** Stores the item as the selected city's weather, forecast the given days ago. */
    private void storeSelected(WeatherItem item, int daysAgo) {
        item.mForecastInformation.mForcastDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(System.currentTimeMillis() - daysAgo * 24 * HOUR);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        ContentValues values = city("Paris");
        // Marks Paris as the selected city.
        values.put("city_actived", 1);
        values.put("weather_data", parcel.marshall());
        // Clears every row first, so repeated calls leave Paris as the only row, and the selected
        // one.
        mApp.getContentResolver().delete(Constants.CONTENT_URI, null, null);
        mApp.getContentResolver().insert(Constants.CONTENT_URI, values);
    }
}
