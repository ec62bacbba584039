/*
 * onCreate fills the shared WorkContext with the activity, resources, a main-thread handler, the
 * DataManager and two started WorkThreads, then builds the model and seven catalogs. Home and the
 * app list share the IconCache and the model; home is the model's callback target, and the app
 * list is added to home as an app-changed listener. Each catalog gets a tab in the bar, and the
 * tab's tag holds the catalog, so a click leads straight to showCatalog. Lifecycle and back events
 * go only to the catalog currently shown, which is why home is shown at the end of onCreate.
 */
package com.gartalin.tvshell;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartalin.data.DataManager;
import com.gartalin.media.ImageMan;
import com.gartalin.tvshell.applist.ApplistCatalog;
import com.gartalin.tvshell.bookmark.BookmarkCatalog;
import com.gartalin.tvshell.common.WorkContext;
import com.gartalin.tvshell.home.HomeCatalog;
import com.gartalin.tvshell.media.MusicCatalog;
import com.gartalin.tvshell.media.PhotoCatalog;
import com.gartalin.tvshell.media.VideoCatalog;
import com.gartalin.tvshell.setting.BackgroundDrawable;
import com.gartalin.tvshell.setting.SettingCatalog;
import com.gartalin.util.WorkThread;

/**
 * The launcher: a header with the clock and the weather, a bar of the catalogs, and the shown
 * catalog's switcher and view. It builds the WorkContext the catalogs share, the model and the
 * catalogs, joins them, and hands the shown catalog the activity's events.
 */
public class TVShellActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "TVShellActivity";

    public WorkContext mWorkContext;
    private TVShellModel mModel;
    private ICatalog mCurrentCatalog;
    private LinearLayout mCatalogBar;
    private FrameLayout mSwitcherArea;
    private FrameLayout mContentArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Catalogs receive this shared context in their constructors, so its fields are all set
        // before any catalog is built.
        mWorkContext = new WorkContext();
        mWorkContext.mActivity = this;
        mWorkContext.mContext = this;
        mWorkContext.mResources = getResources();
        // Created on the main thread, so work posted to it runs on the UI thread.
        mWorkContext.mHandler = new Handler();
        mWorkContext.mDataManager = new DataManager(this);
        mWorkContext.mWorkThread = new WorkThread();
        // Both threads start here and are stopped through exit in onDestroy.
        mWorkContext.mWorkThread.start();
        mWorkContext.mDecodeThread = new WorkThread();
        mWorkContext.mDecodeThread.start();

        setContentView(R.layout.main);
        // Must run after setContentView, because it looks up the WholeBG view.
        applyWallpaper();
        mCatalogBar = (LinearLayout) findViewById(R.id.catalog_bar);
        mSwitcherArea = (FrameLayout) findViewById(R.id.catalog_switcher);
        mContentArea = (FrameLayout) findViewById(R.id.catalog_content);

        IconCache iconCache = new IconCache(this);
        mModel = new TVShellModel(this, iconCache);
        HomeCatalog home = new HomeCatalog(mWorkContext, 0, R.string.catalog_home,
                R.drawable.catalog_home);
        ApplistCatalog applist = new ApplistCatalog(mWorkContext, 1,
                R.string.tab_title_app_list, R.drawable.catalog_apps);
        // The model and the icon cache are set before the model's loader runs and binds to these
        // catalogs.
        home.setIconCache(iconCache);
        home.setTVShellModel(mModel);
        applist.setTVShellModel(mModel);
        applist.setIconCache(iconCache);
        home.addAppChangedListener(applist);
        // Makes home the model's Callbacks; startLoader below calls through that field, so this
        // must come first.
        mModel.initialize(home);

        // Tabs appear in the bar in the order of these calls, which matches the ids 0 to 6.
        addCatalog(home);
        addCatalog(applist);
        addCatalog(new BookmarkCatalog(mWorkContext, 2, R.string.catalog_bookmarks,
                R.drawable.catalog_bookmarks));
        addCatalog(new PhotoCatalog(mWorkContext, 3, R.string.catalog_photos,
                R.drawable.catalog_photos));
        addCatalog(new MusicCatalog(mWorkContext, 4, R.string.catalog_music,
                R.drawable.catalog_music));
        addCatalog(new VideoCatalog(mWorkContext, 5, R.string.catalog_videos,
                R.drawable.catalog_videos));
        addCatalog(new SettingCatalog(mWorkContext, 6, R.string.catalog_settings,
                R.drawable.catalog_settings));

        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        // The model is itself the receiver; the package scheme is needed because these broadcasts
        // carry package: data URIs, and without it the filter matches none of them.
        registerReceiver(mModel, filter);
        // Loads synchronously on the main thread: every app and every home item is bound before
        // the first catalog is shown.
        mModel.startLoader();

        // Shown last, so mCurrentCatalog is set before onResume, which calls it without a null
        // check.
        showCatalog(home);
    }

    /**
     * The wallpaper WallpaperChooserDialog stored, decoded as the chooser decodes it.
     */
    private void applyWallpaper() {
        String file = getSharedPreferences("wallpaper", MODE_PRIVATE).getString("cur_wallpaper",
                null);
        // With no stored choice, the layout's own background stays.
        if (file != null) {
            Bitmap bmp = ImageMan.loadFile(file, 0, 0, 279);
            // A file that no longer decodes is ignored in the same way.
            if (bmp != null) {
                findViewById(R.id.WholeBG).setBackground(new BackgroundDrawable(getResources(), bmp));
            }
        }
    }

    private void addCatalog(ICatalog catalog) {
        // Inflated with the bar as parent for its layout params but not attached; addView attaches
        // it.
        TextView tab = (TextView) getLayoutInflater().inflate(R.layout.tab_indicator, mCatalogBar,
                false);
        tab.setText(catalog.getTitle());
        tab.setCompoundDrawablesWithIntrinsicBounds(0, catalog.getIcon(), 0, 0);
        // The tag links the tab back to its catalog, both for onClick and for marking the selected
        // tab.
        tab.setTag(catalog);
        tab.setOnClickListener(this);
        mCatalogBar.addView(tab);
    }

    /**
     * A click on a tab of the catalog bar.
     */
    @Override
    public void onClick(View tab) {
        showCatalog((ICatalog) tab.getTag());
    }

    private void showCatalog(ICatalog catalog) {
        // Clicking the current tab does nothing, so the catalog is not reactivated and its views
        // are not rebuilt.
        if (catalog == mCurrentCatalog) {
            return;
        }
        if (mCurrentCatalog != null) {
            // The old catalog is deactivated while its views are still attached.
            mCurrentCatalog.onDeactivate();
        }
        mCurrentCatalog = catalog;
        mContentArea.removeAllViews();
        mSwitcherArea.removeAllViews();
        FrameLayout.LayoutParams lp = catalog.getLayoutParams();
        // A catalog without params of its own fills the content area.
        mContentArea.addView(catalog.getView(), lp != null ? lp : new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View switcher = catalog.getDeviceSwitcherView();
        if (switcher != null) {
            mSwitcherArea.addView(switcher);
        }
        for (int i = 0; i < mCatalogBar.getChildCount(); i++) {
            View tab = mCatalogBar.getChildAt(i);
            // Compared by reference, so exactly one tab ends up selected.
            tab.setSelected(tab.getTag() == catalog);
        }
        // Activated last, after its views are attached and its tab is marked.
        catalog.onActivate();
    }

    /**
     * Starts an app, a bookmark or a shortcut; a target that is missing or closed is logged.
     */
    public void startActivitySafety(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Unable to start " + intent, e);
        } catch (SecurityException e) {
            Log.e(TAG, "Not allowed to start " + intent, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Never null here, because onCreate always shows home.
        mCurrentCatalog.onAcitvityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCurrentCatalog.onActivityPause();
    }

    @Override
    public void onBackPressed() {
        // When the catalog does not consume the press, Activity's default handling runs and
        // finishes the activity.
        if (!mCurrentCatalog.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Only the shown catalog is active, so it alone gets onDeactivate, as when another tab is
        // picked.
        mCurrentCatalog.onDeactivate();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mModel);
        mWorkContext.mWorkThread.exit();
        mWorkContext.mDecodeThread.exit();
        super.onDestroy();
    }
}
