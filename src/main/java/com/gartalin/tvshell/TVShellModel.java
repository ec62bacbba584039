/*
 * startLoader replaces the app list with every launcher activity and binds it. It then reads the
 * favorites table, relabels each stored item that matches an installed component, and binds the
 * items between startBinding and finishBindingItems. onReceive handles one package per broadcast:
 * it clears that package's icons, queries its current activities and diffs them against the kept
 * list into added, updated and removed, binding each group only when it is not empty. The static
 * methods write the favorites table directly, each opening and closing its own helper. initialize
 * must come before startLoader or any broadcast.
 */
package com.gartalin.tvshell;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the launcher activities from the PackageManager and the home items from a small SQLite
 * store, binds them to the callbacks, and, registered for the package broadcasts, keeps the app
 * list in step with installs, updates and removals.
 */
public class TVShellModel extends BroadcastReceiver {
    private static final String TAG = "TVShellModel";

    public interface Callbacks {
        public boolean setLoadOnResume();

        public void startBinding();

        public void finishBindingItems();

        public void bindAllApplications(ArrayList<ApplicationInfo> apps);

        public void bindAppsAdded(ArrayList<ApplicationInfo> apps);

        public void bindAppsUpdated(ArrayList<ApplicationInfo> apps);

        public void bindAppsRemoved(ArrayList<ApplicationInfo> apps, boolean permanent);

        public void bindItems(ArrayList<ItemInfo> shortcuts, int start, int end);
    }

    private final Context mContext;
    private final IconCache mIconCache;
    private final AllAppsList mAllAppsList = new AllAppsList();
    private Callbacks mCallbacks;

    public TVShellModel(Context context, IconCache iconCache) {
        mContext = context;
        mIconCache = iconCache;
    }

    public void initialize(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public AllAppsList getAllAppList() {
        return mAllAppsList;
    }

    /**
     * Reads every launcher activity and the stored home items, and binds both.
     */
    public void startLoader() {
        // Cleared first, so a second call replaces the list instead of appending duplicates.
        mAllAppsList.data.clear();
        mAllAppsList.data.addAll(queryApps(null));
        // Callbacks receive the live list, not a copy, so later edits in onReceive change what
        // they hold.
        mCallbacks.bindAllApplications(mAllAppsList.data);

        ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
        // A new helper on each call; the first open creates the database file with the favorites
        // table.
        SQLiteDatabase db = new Store(mContext).getReadableDatabase();
        // Rows come back in ascending _id order.
        Cursor c = db.query("favorites", new String[] { "_id", "title", "intent" },
                null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                ShortcutInfo info = new ShortcutInfo();
                info.id = c.getLong(0);
                info.title = c.getString(1);
                // addItemToDatabase stores the intent as toUri(0) text, and it is parsed back here
                // with the same flags.
                info.intent = Intent.parseUri(c.getString(2), 0);
                // An installed app shows its current label, not the one stored before an update.
                for (ApplicationInfo app : mAllAppsList.data) {
                    if (app.theSameAppInfo(info)) {
                        // The last match wins: a stored title "Old" for a component now labeled
                        // "New" binds as "New".
                        info.title = app.title;
                    }
                }
                items.add(info);
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "bad stored intent", e);
        } finally {
            c.close();
            db.close();
        }
        mCallbacks.startBinding();
        // All items go in one call, from 0 to size, with no batching.
        mCallbacks.bindItems(items, 0, items.size());
        mCallbacks.finishBindingItems();
    }

    /**
     * A package was added, changed or removed: its launcher activities are read again and the
     * callbacks get the added, updated and removed ones.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The data is a package: URI, so the scheme-specific part is the bare package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        // Dropped first, so icons fetched after this broadcast come from the changed package.
        mIconCache.removePackage(packageName);
        ArrayList<ApplicationInfo> current = queryApps(packageName);
        ArrayList<ApplicationInfo> added = new ArrayList<ApplicationInfo>();
        ArrayList<ApplicationInfo> updated = new ArrayList<ApplicationInfo>();
        ArrayList<ApplicationInfo> removed = new ArrayList<ApplicationInfo>();

        // Walks backward, so remove(i) does not shift entries still to be visited.
        for (int i = mAllAppsList.data.size() - 1; i >= 0; i--) {
            ApplicationInfo app = mAllAppsList.data.get(i);
            if (!app.componentName.getPackageName().equals(packageName)) {
                continue;
            }
            // A kept app that is still present is updated in place, and its match leaves current,
            // so what remains after the loop is new.
            ApplicationInfo now = find(current, app.componentName);
            if (now != null) {
                // Only the label is refreshed; the same object keeps its component name and
                // intent.
                app.title = now.title;
                updated.add(app);
                current.remove(now);
            } else {
                mAllAppsList.data.remove(i);
                removed.add(app);
            }
        }
        added.addAll(current);
        // Example: the list holds A1 and A2 of package p, and the PackageManager now returns A2
        // and A3; A2 is updated, A1 removed, and A3 added and appended.
        mAllAppsList.data.addAll(current);

        if (!added.isEmpty()) {
            mCallbacks.bindAppsAdded(added);
        }
        if (!updated.isEmpty()) {
            mCallbacks.bindAppsUpdated(updated);
        }
        if (!removed.isEmpty()) {
            mCallbacks.bindAppsRemoved(removed,
                    !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
        }
    }

    private static ApplicationInfo find(List<ApplicationInfo> apps, ComponentName component) {
        for (ApplicationInfo app : apps) {
            if (app.componentName.equals(component)) {
                return app;
            }
        }
        return null;
    }

    /**
     * The launcher activities of one package, or of all when packageName is null.
     */
    private ArrayList<ApplicationInfo> queryApps(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // A null package leaves the intent unrestricted, so launcher activities of every package
        // resolve.
        main.setPackage(packageName);
        ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            // Built from the resolved activity's package and class name; the label is loaded now,
            // in the current locale.
            apps.add(new ApplicationInfo(new ComponentName(info.activityInfo.packageName,
                    info.activityInfo.name), info.loadLabel(pm)));
        }
        return apps;
    }

    /**
     * Stores a home item; its id becomes the new row's id. container, screen and cell place the
     * item on a paged desktop, which this launcher's single home grid does not have.
     */
    public static void addItemToDatabase(Context context, ItemInfo item, long container,
            int screen, int cellX, int cellY, boolean notify) {
        ContentValues values = new ContentValues();
        // A null title is stored as SQL NULL.
        values.put("title", item.title == null ? null : item.title.toString());
        values.put("intent", item.intent.toUri(0));
        SQLiteDatabase db = new Store(context).getWritableDatabase();
        // insert returns -1 on failure, which leaves the item marked as not stored.
        item.id = db.insert("favorites", null, values);
        db.close();
    }

    public static void deleteItemFromDatabase(Context context, ItemInfo item) {
        SQLiteDatabase db = new Store(context).getWritableDatabase();
        // Matches by id alone, so an item with id -1 deletes nothing.
        db.delete("favorites", "_id=?", new String[] { String.valueOf(item.id) });
        db.close();
    }

    /**
     * The home items: one row each, with the title and the intent that starts it.
     */
    private static class Store extends SQLiteOpenHelper {
        Store(Context context) {
            // Version 1; onCreate runs only when the database file does not exist yet.
            super(context, "tvshell.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, title TEXT, intent TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
