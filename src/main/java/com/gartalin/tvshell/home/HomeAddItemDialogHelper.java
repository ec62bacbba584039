/*
 * Builds and drives a dialog with one tab holding a grid of all apps, where the user ticks apps to
 * pin them to the home catalog or unpin them. showDialog copies the model's app list, marks
 * entries already on the home grid and installs a fresh adapter. Each tap toggles an entry and
 * forwards it to HomeCatalog, which updates its own list and the database. HomeCatalog registers
 * this helper as an AppChangedNotification so it can rebuild when apps change. setTVShellModel and
 * setIconCache must be called before showDialog.
 */
package com.gartalin.tvshell.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.gartalin.tvshell.AllAppsList;
import com.gartalin.tvshell.ApplicationInfo;
import com.gartalin.tvshell.ApplicationItemView;
import com.gartalin.tvshell.IconCache;
import com.gartalin.tvshell.ItemInfo;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.TVShellModel;
import com.gartalin.tvshell.applist.ApplistAdapter;
import com.gartalin.tvshell.common.CommonGridView;
import com.gartalin.tvshell.common.WorkContext;

import java.util.ArrayList;

public class HomeAddItemDialogHelper implements
		HomeCatalog.AppChangedNotification {

	/**
	 * Holds the same ApplicationInfo objects as the model's list, because addAll copies
	 * references, so the selected flags set here change those shared objects.
	 */
	private ArrayList<ApplicationInfo> mAllAppList = new ArrayList<ApplicationInfo>();

	private WorkContext mWorkContext;
	private LayoutInflater mInflater;
	private Dialog mDialog;

	private IconCache mIconCache;
	private TVShellModel mTVShellModel;
	private CommonGridView mAppListView;
	private ApplistAdapter mAllApplistAdapter;
	private View mEmptyView;
	private HomeCatalog mHomeCatalog;

	public HomeAddItemDialogHelper(WorkContext workContext, HomeCatalog homeCatalog) {
		mWorkContext = workContext;
		mHomeCatalog = homeCatalog;
		mInflater = LayoutInflater.from(workContext.mContext);

		View view = mInflater.inflate(R.layout.home_add_item_layout, null);
		setupGridView(view);
		setupTabHost(view);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mWorkContext.mContext, AlertDialog.THEME_HOLO_LIGHT);

		builder.setView(view);
		mDialog = builder.create();
		mDialog.setOnDismissListener(mDismissListener);
	}

	private void setupTabHost(View view) {
		TabHost tabHost = (TabHost) view;
		// setup() is required before addTab because this TabHost comes from inflation rather than
		// from a TabActivity.
		tabHost.setup();
		TabWidget tabWidget = (TabWidget) view.findViewById(android.R.id.tabs);
		TextView tabText = (TextView) mInflater.inflate(R.layout.tab_indicator,
				tabWidget, false);
		tabText.setText(R.string.tab_title_app_list);
		tabHost.addTab(tabHost.newTabSpec("tabspec_applist")
				.setIndicator(tabText)
				.setContent(R.id.common_grid_view_app_all));
		tabHost.setOnTabChangedListener(mTabChangeListener);
	}

	private TabHost.OnTabChangeListener mTabChangeListener = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			// Only the app list tab hides the empty placeholder, and the null check keeps a null
			// tab id from throwing.
			if (tabId != null && tabId.equals("tabspec_applist")) {
				mEmptyView.setVisibility(View.GONE);
			}
		}
	};
	private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			syncItems();
		}
	};

	private void setupGridView(View view) {
		mAppListView = (CommonGridView) view
				.findViewById(R.id.common_grid_view_app_all);
		mEmptyView = view.findViewById(R.id.empty_applist);
		final int appGridRowNum = mWorkContext.mContext.getResources()
				.getInteger(R.integer.app_grid_view_rownum);
		mAppListView.setNumRows(appGridRowNum);
		mAppListView.setHorizontalSpacing(10);
		mAppListView.setVerticalSpacing(14);
		mAppListView.setStretchMode(GridView.NO_STRETCH);

		final int height = mWorkContext.mContext.getResources()
				.getDimensionPixelSize(R.dimen.app_item_row_height);
		mAppListView.setRowHeight(height);
		mAppListView.setOnItemClickListener(mAppClickListener);
	}

	private AdapterView.OnItemClickListener mAppClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Toggles the tapped app's flag, redraws its check mark and mirrors the change on the
			// home grid: checking adds a copy of the app, and unchecking removes the home item
			// with the same component.
			ApplicationInfo info = (ApplicationInfo) parent.getAdapter().getItem(
					position);
			info.selected = !info.selected;
			((ApplicationItemView) view).setChecked(info.selected);
			if (info.selected) {
				mHomeCatalog.addItemFromAddDialog(info);
			} else {
				mHomeCatalog.removeItemFromDialog(info);
			}
		}

	};

	public void showDialog() {
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
		// The list is recopied and the adapter rebuilt on every call, even when the dialog was
		// already showing, so the grid matches the model's current apps and home items.
		cloneAllApplist(mTVShellModel.getAllAppList(), mAllAppList);
		initSelectedItems();
	}
	
	public void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * Marks each app that matches some home grid item and stops at the first match per item; with
	 * 3 home items and 20 apps, at most 60 comparisons run. A new ApplistAdapter is built on each
	 * call and receives the icon cache after it is attached.
	 */
	private void initSelectedItems() {
		CommonGridView gridView = (CommonGridView) mHomeCatalog.getView();
		ListAdapter adapter = gridView.getAdapter();
		int count = adapter.getCount();
		int appCount = mAllAppList.size();
		for (int i = 0; i < count; i++) {
			ItemInfo item = (ItemInfo) adapter.getItem(i);
			for (int j = 0; j < appCount; j++) {
				ApplicationInfo appInfo = mAllAppList.get(j);
				if (appInfo.theSameAppInfo(item)) {
					appInfo.selected = true;
					break;
				}
			}
		}
		mAllApplistAdapter = new ApplistAdapter(mWorkContext.mContext, mAllAppList, true);
		mAppListView.setAdapter(mAllApplistAdapter);
		mAllApplistAdapter.setIconCache(mIconCache);
	}

	public void setTVShellModel(TVShellModel model) {
		mTVShellModel = model;
	}

	protected void syncItems() {

	}

	public void setIconCache(IconCache iconCache) {
		mIconCache = iconCache;
	}

	private void cloneAllApplist(AllAppsList src, ArrayList<ApplicationInfo> dest) {
		// A null source or destination leaves the destination untouched.
		if (src != null && dest != null) {
			dest.clear();
			dest.addAll(src.data);
		}
	}

	@Override
	public void notifyAppsChanged() {
		// Without a model nothing is rebuilt. Otherwise the list is recopied and a new adapter is
		// built, so notifyDataSetChanged acts on that new adapter.
		if (mTVShellModel != null) {
			cloneAllApplist(mTVShellModel.getAllAppList(), mAllAppList);
			initSelectedItems();
			mAllApplistAdapter.notifyDataSetChanged();
		}
		
	}
}
