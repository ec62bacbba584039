/*
 * Runs the weather settings screen: update frequency, temperature unit and a list of cities, one
 * of which is checked as the selected city. City entries are built from WeatherSyncManager after
 * it loads in the background, and picking, adding or deleting a city updates both the list and the
 * manager. Switching cities runs a SyncCurrentWeatherTask that marks the city selected in the
 * manager and tells the shared WeatherController to reload. These tasks are chained through
 * mBeLoading and mLoadTaskQueue, whose waiting task is started when a task finishes or the screen
 * pauses. When the screen pauses with no city selected, a broadcast and the controller's no-city
 * state announce it.
 */
package com.gartalin.tvshell.weather.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.gartalin.tvshell.R;
import com.gartalin.tvshell.weather.service.WeatherHelper;
import com.gartalin.tvshell.weather.service.WeatherService;

import java.util.LinkedList;
import java.util.Map;

public class SettingActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {
    /**
     * Shared manager that holds the stored city items and knows which city is selected; the
     * background tasks below also use it.
     */
    private WeatherSyncManager mWeatherSyncManager;
    private ListPreference mFrequency;
    private CheckBoxPreference mTempPref;
    private PreferenceCategory mMyCityPoints;
    /**
     * Entry currently shown as checked; set from the loaded items or by changeSelectedCity.
     */
    private CityPreference mSelected;
    /**
     * Entry confirmed for removal in the delete dialog.
     */
    private CityPreference mSelectedDeleted;
    private WeatherController mController;
    private AlertDialog mDialog;
    /**
     * True while a SyncCurrentWeatherTask started from this screen is running; new selections then
     * queue instead of starting another task.
     */
    private boolean mBeLoading = false;

    /**
     * Pending city switch. changeSelectedCity removes any waiting task before adding a new one, so
     * the queue holds at most one task, for the latest selection.
     */
    private final LinkedList<SyncCurrentWeatherTask> mLoadTaskQueue = new LinkedList<SyncCurrentWeatherTask>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.weather_settings);
        getPreferenceManager().setSharedPreferencesMode(
                Context.MODE_PRIVATE);
        mTempPref = (CheckBoxPreference) findPreference("unit");
        mTempPref.setOnPreferenceChangeListener(this);
        mFrequency = (ListPreference) findPreference("frequency");
        // Shows the label of the stored value rather than the raw value.
        mFrequency.setSummary(mFrequency.getEntry());
        mFrequency.setOnPreferenceChangeListener(this);
        WeatherSyncManager.createInstance(this);
        mWeatherSyncManager = WeatherSyncManager.getInstance();
        mController = WeatherController.getInstance(this);
        mMyCityPoints = (PreferenceCategory) findPreference("my_cities");
        // With ordering-as-added off, city entries, which get no explicit order, are sorted by
        // title, so list index follows name order.
        mMyCityPoints.setOrderingAsAdded(false);

        getListView().setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        // Only city entries offer deletion; returning true consumes the long press
                        // for them, and other rows fall through to normal handling.
                        Preference preference = (Preference) SettingActivity.this
                                .getListView().getItemAtPosition(position);
                        boolean isSelectedCity = false;
                        if (preference instanceof CityPreference) {
                            isSelectedCity = true;
                            showDeleteCityDialog(preference);
                        }
                        return isSelectedCity;
                    }
                });

        // Loads the saved cities off the main thread; their entries are added when it finishes.
        new LoadAllWeatherInfoTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.weather_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Asks the service to check the selected city again; with no selected city nothing
                // happens.
                String city = mWeatherSyncManager.getSelectedCity();
                if (city != null) {
                    WeatherService.actionCheck(this, true, city);
                }
                break;
            case R.id.delete_city:
                String deltetecity = mWeatherSyncManager.getSelectedCity();
                // City entries use the city name as key, so the selected name finds its entry; a
                // null result makes the dialog a no-op.
                Preference pref = mMyCityPoints.findPreference(deltetecity);
                showDeleteCityDialog(pref);
                break;
        }
        // Every item, including unknown ids, is reported handled.
        return true;
    }

    // Delete the selected city.
    private void showDeleteCityDialog(final Preference preference) {
        if (preference == null) {
            return;
        }
        Log.d("WmtWeatherSetting", "Selected deleted city " + preference.getTitle());
        // The title is the city name, used in the message and to remove the city from the manager.
        final String city = (String) preference.getTitle();
        String message = String.format(
                getString(R.string.delete_city_message),
                city);

        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.delete_city)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mSelectedDeleted = (CityPreference) preference;
                                CityPreference changeCity = null;
                                // A replacement is picked only when the city being deleted is the
                                // selected one; otherwise changeCity stays null and
                                // changeSelectedCity returns at once.
                                if (mSelectedDeleted != null
                                        && mSelected != null
                                        && mSelectedDeleted.getTitle().equals(
                                                mSelected.getTitle())) {
                                    // last is the index of the final entry; the search starts at 1
                                    // and last <= 1 gives no replacement, so index 0 is never
                                    // picked. Example: five entries give last 4; deleting a
                                    // selected entry at index 2 moves the check to index 3, and
                                    // deleting it at index 4 moves it to index 3.
                                    int last = mMyCityPoints
                                            .getPreferenceCount() - 1;
                                    if (last <= 1) {
                                        changeCity = null;
                                    } else if (!mSelected
                                            .equals(mMyCityPoints
                                                    .getPreference(last))) {
                                        for (int i = 1; i < last; i++) {
                                            if (mMyCityPoints.getPreference(i)
                                                    .getKey()
                                                    .equals(mSelected.getKey())) {
                                                changeCity = (CityPreference) mMyCityPoints
                                                        .getPreference(i + 1);
                                                break;
                                            }
                                        }
                                    } else {
                                        changeCity = (CityPreference) mMyCityPoints
                                                .getPreference(last - 1);
                                        changeCity.setChecked(true);
                                    }
                                }
                                changeSelectedCity(changeCity);
                                // The city leaves the manager's items before its list entry is
                                // removed.
                                mWeatherSyncManager.remove(city);
                                mMyCityPoints
                                        .removePreference(mSelectedDeleted);
                            }
                        }).setNegativeButton(android.R.string.cancel, 
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                        }).create();
        mDialog.show();
    }
    
    /** 
    * Add one new city to the city list and request its weather.
    */  
    private void showAddCityDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.add_city_dialog, null);
        final EditText editText = (EditText) textEntryView.findViewById(R.id.city_name);

        editText.setText("");
        editText.setSelection(editText.getText().length());
        AlertDialog editDialog = new AlertDialog.Builder(this).create();
        editDialog.setView(textEntryView);
        editDialog.setTitle(getResources().getString(R.string.add_city));

        editDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
            .getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    final String newCity = editText.getText().toString();
                    // Blank names and names already stored are rejected and the dialog just
                    // closes; the duplicate test uses the untrimmed text, so a name with
                    // surrounding spaces counts as a different city.
                    if (newCity.trim().isEmpty()) {
                        Log.w("WmtWeatherSetting", "Add inavailable city");
                        return;
                    } else if (mWeatherSyncManager.getItemData().containsKey(newCity)) {
                        Log.w("WmtWeatherSetting", "Add same city " + newCity + ", please try another.");
                        return;
                    }
                    WeatherSyncManager.WeatherCityItem info = new WeatherSyncManager.WeatherCityItem();
                    // The new item takes the current unit setting, false when none was saved.
                    info.beUnit = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this)
                            .getBoolean("unit", false);
                    mWeatherSyncManager.addNewItem(newCity, info);
                    // Requests the new city's weather at once; the entry is added unchecked, so
                    // adding does not change the selected city.
                    WeatherService.actionCheck(SettingActivity.this, true, newCity);
                    CityPreference newCheckCity = new CityPreference(SettingActivity.this);
                    newCheckCity.setKey(newCity);
                    newCheckCity.setTitle(newCity);
                    // Not persisted, because the list is rebuilt from the manager each time the
                    // screen is created.
                    newCheckCity.setPersistent(false);
                    newCheckCity.setChecked(false);
                    mMyCityPoints.addPreference(newCheckCity);
                }
            });

        editDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
            .getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

        editDialog.show();
        // Keeps the on-screen keyboard open for typing the name.
        editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Moves the check mark to the given entry and arranges for the manager to switch to its city.
     * While a task runs, the new switch replaces any waiting one, so picking A then B during a
     * load leaves only B queued; picking the city the manager already has starts nothing;
     * otherwise a waiting task, if any, runs in place of a new one. A null entry changes nothing.
     */
    private void changeSelectedCity(Preference preference) {
        if (preference == null) {
            Log.d("WmtWeatherSetting", "change selected city preference is null.");
            return;
        }
        if (mSelected != null) {
            mSelected.setChecked(false);
        }
        mSelected = (CityPreference) preference;
        mSelected.setChecked(true);

        final String city = mSelected.getTitle().toString();
        if (mBeLoading) {
            // Drops the older pending switch so only the latest selection runs.
            mLoadTaskQueue.pollFirst();
            mLoadTaskQueue.addLast(new SyncCurrentWeatherTask(city));
        } else if (city.equals(mWeatherSyncManager.getSelectedCity())) {
            Log.d("WmtWeatherSetting", "refresh the same city is " + city);
        } else {
            // Set before execute so selections made during the task are queued.
            mBeLoading = true;
            SyncCurrentWeatherTask loadTask = mLoadTaskQueue.pollFirst();
            if (loadTask != null) {
                loadTask.execute();
            } else {
                new SyncCurrentWeatherTask(city).execute();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mBeLoading stays as it is: a task started in onPause may still be running, and
        // selections made meanwhile queue behind it.
        final String curCity = mWeatherSyncManager.getCurSelectedCity();
        // Resyncs the check mark when the manager's current city differs from its selected one; if
        // no entry has that name, findPreference gives null and nothing changes.
        if (curCity != null && !curCity.equals(mWeatherSyncManager.getSelectedCity())) {
            CityPreference pref = (CityPreference) mMyCityPoints.findPreference(curCity);
            changeSelectedCity(pref);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // With no selected city, the broadcast announces it and the controller switches to its
        // no-city message.
        if (mWeatherSyncManager.getSelectedCity() == null) {
            Intent intent = new Intent();
            intent.setAction("com.gartalin.weather.Service.intent.action.NO_WEATHER_CITY");
            sendBroadcast(intent);
        }
        if (mWeatherSyncManager.getSelectedCity() == null) {
            mController.update4NoCity();
        }
        // Starts a switch that is still waiting in the queue.
        SyncCurrentWeatherTask loadTask = mLoadTaskQueue.pollFirst();
        if (loadTask != null) {
            mBeLoading = true;
            loadTask.execute();
        }
    }

    /**
     * Called when the user changes the update frequency or the temperature
     * unit; updates the summary and the stored weather settings.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean handled = true;
        if (preference.getKey().equals("frequency")) {
            String newFreq = newValue.toString();
            // The summary shows the entry label at the index where newFreq appears among the
            // values.
            int index = mFrequency.findIndexOfValue(newFreq);
            mFrequency.setSummary(mFrequency.getEntries()[index]);
            mFrequency.setValue(newFreq);
            // Only a positive interval resets the items' update times; zero leaves them as they
            // are.
            if (Integer.parseInt(newFreq) > 0) {
                mWeatherSyncManager.resetAllItemTimes();
            }
        } else if (preference.getKey().equals("unit")) {
            // Flips the box itself and passes the flipped state as the new unit to the manager and
            // the controller.
            mTempPref.setChecked(!mTempPref.isChecked());
            mWeatherSyncManager.setTempUnit(mTempPref.isChecked());
            mController.notifyUnitChange(mTempPref.isChecked());
        } else {
            handled = false;
        }
        // Returning true lets the framework also store the new value.
        return handled;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        boolean handled = false;
        // Clicking a city switches the selection but returns false so default handling continues;
        // only the add entry reports the click handled.
        if (preference instanceof CityPreference) {
            changeSelectedCity(preference);
        } else if (preference.getKey().equals("add_city")) {
            showAddCityDialog();
            handled = true;
        }
        return handled;
    }

    /**
     * Loads the manager's data on a worker thread, then on the main thread adds one unchecked,
     * non-persistent entry per stored city and checks the one whose item is marked selected; if
     * several are marked, mSelected ends on the last one visited.
     */
    class LoadAllWeatherInfoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void result) {
            for (Map.Entry<String, WeatherSyncManager.WeatherCityItem> info : mWeatherSyncManager
                    .getItemData().entrySet()) {
                String city = info.getKey();
                CityPreference newCheckCity = new CityPreference(
                        SettingActivity.this);
                newCheckCity.setKey(city);
                newCheckCity.setTitle(city);
                newCheckCity.setPersistent(false);
                newCheckCity.setChecked(false);
                if (info.getValue().beSelected) {
                    newCheckCity.setChecked(true);
                    mSelected = newCheckCity;
                }
                mMyCityPoints.addPreference(newCheckCity);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            mWeatherSyncManager.load();
            return null;
        }
    }

    /**
     * Switches the manager to one city on a worker thread, then tells the controller to reload: a
     * failure with reason 1 when there is no network, otherwise a data change. On finishing it
     * clears mBeLoading and starts the next queued task, so queued switches run one after another.
     */
    class SyncCurrentWeatherTask extends AsyncTask<Void,Void,Void> {
        private String mloadCity;
        public SyncCurrentWeatherTask(String city) {
            mloadCity = city;
        }
        @Override
        protected Void doInBackground(Void... params) {
            mWeatherSyncManager.changeCitySelected(mloadCity);
            if (!WeatherHelper.CheckNetwork(SettingActivity.this)) {
                mController.notifyUpdateFailure(1);
            } else {
                mController.notifyDataChange();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mBeLoading = false;
            SyncCurrentWeatherTask loadTask = mLoadTaskQueue.pollFirst();
            if (loadTask != null) {
                mBeLoading = true;
                loadTask.execute();
            }
        }
    }
}
