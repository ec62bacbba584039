/*
 * Home catalog: a grid of pinned app shortcuts backed by mHomeList, plus a switcher view whose
 * settings button opens the add-item dialog. HomeAdapter reads mHomeList directly, so each change
 * to that list is followed by notifyDataSetChanged. As TVShellModel.Callbacks it adds bound
 * shortcuts, refreshes or drops shortcuts when apps are updated or removed, and forwards app
 * changes to AppChangedNotification listeners, which is how the dialog helper rebuilds. Tapping a
 * grid item launches its intent through TVShellActivity.startActivitySafety.
 */
package com.gartalin.tvshell.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.gartalin.tvshell.ApplicationInfo;
import com.gartalin.tvshell.ApplicationItemView;
import com.gartalin.tvshell.IconCache;
import com.gartalin.tvshell.ItemInfo;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.ShortcutInfo;
import com.gartalin.tvshell.TVShellActivity;
import com.gartalin.tvshell.TVShellModel;
import com.gartalin.tvshell.common.CommonCatalog;
import com.gartalin.tvshell.common.CommonGridView;
import com.gartalin.tvshell.common.WorkContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class HomeCatalog extends CommonCatalog implements View.OnClickListener,
		View.OnLongClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener,
		TVShellModel.Callbacks {

	private WorkContext mWorkContext;
	private LayoutInflater mLayoutInflater;
	private IconCache mIconCache;
	private TVShellModel mTvShellModel;
	private View mHomeSwitcherView;

	private CommonGridView mHomeGridView;
	private HomeAdapter mHomeAdapter;

	private HomeAddItemDialogHelper mDialogHelper;

	private ArrayList<AppChangedNotification> mCallbacksList = new ArrayList<AppChangedNotification>();
	/**
	 * Wrapped as a synchronized list. It is also HomeAdapter's backing list, so edits here change
	 * what the grid shows once the adapter is notified.
	 */
	private List<ShortcutInfo> mHomeList = Collections
			.synchronizedList(new ArrayList<ShortcutInfo>());

	public HomeCatalog(WorkContext context, int id, int titleId, int iconId) {
		super(context, id, titleId, iconId);

		mWorkContext = context;
		mLayoutInflater = LayoutInflater.from(context.mContext);

		mHomeGridView = (CommonGridView) mLayoutInflater.inflate(
				R.layout.home_layout, null);

		mHomeSwitcherView = mLayoutInflater.inflate(R.layout.home_switcher_layout,
				null);
		// Routes the switcher's settings view to onClick, which opens the dialog only if that view
		// is a TextView.
		mHomeSwitcherView.findViewById(R.id.home_switcher_sub_settings)
				.setOnClickListener(this);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		mHomeGridView.setLayoutParams(lp);

		// Row count and row height come from resources, and the spacing of 10 and 14 matches the
		// add-item grid.
		final int mNumberRow = mWorkContext.mActivity.getResources().getInteger(
				R.integer.app_grid_view_rownum);
		mHomeGridView.setNumRows(mNumberRow);
		mHomeGridView.setHorizontalSpacing(10);
		mHomeGridView.setVerticalSpacing(14);
		mHomeGridView.setStretchMode(GridView.NO_STRETCH);
		mHomeGridView.setRowHeight((int) mWorkContext.mContext.getResources()
				.getDimension(R.dimen.app_item_row_height));

		mHomeGridView.setOnItemClickListener(this);
		mHomeGridView.setOnItemLongClickListener(this);
		mHomeGridView.setOnItemLongClickListener(this);
		// ArrayAdapter keeps mHomeList itself rather than a copy, which the later list edits rely
		// on.
		mHomeAdapter = new HomeAdapter(context.mContext, mHomeList);
		mHomeGridView.setAdapter(mHomeAdapter);
		mHomeGridView.setSelector(R.drawable.app_home_grid_view_item_seletor);
	}

	public void setIconCache(IconCache iconCache) {
		mIconCache = iconCache;
	}

	public void setTVShellModel(TVShellModel model) {
		mTvShellModel = model;
	}

	@Override
	public FrameLayout.LayoutParams getLayoutParams() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		final int leftMagrin = (int) mWorkContext.mContext.getResources()
				.getDimension(R.dimen.home_grid_view_left_margin);
		final int topMagrin = (int) mWorkContext.mContext.getResources()
				.getDimension(R.dimen.home_grid_view_top_margin);
		final int rightMagrin = (int) mWorkContext.mContext.getResources()
				.getDimension(R.dimen.home_grid_view_right_margin);
		final int bottomMagrin = (int) mWorkContext.mContext.getResources()
				.getDimension(R.dimen.home_grid_view_bottom_margin);
		lp.setMargins(leftMagrin, topMagrin, rightMagrin, bottomMagrin);
		return lp;
	}

	@Override
	public View getView() {
		return mHomeGridView;
	}

	@Override
	public View getDeviceSwitcherView() {
		return mHomeSwitcherView;
	}

	@Override
	public void onActivate() {
	}

	@Override
	public void onDeactivate() {
	}

	@Override
	public void onAcitvityResume() {

	}

	@Override
	public void onActivityPause() {
		// The helper exists only after the first settings click, so the null check covers pauses
		// before any dialog was opened.
		if (mDialogHelper != null) {
			mDialogHelper.dismissDialog();
		}
	}

	public static interface AppChangedNotification {
		public void notifyAppsChanged();
	}

	/**
	 * Duplicates are found with contains, which uses equals, so registering the same helper twice
	 * keeps one entry.
	 */
	public void addAppChangedListener(AppChangedNotification callbacks) {
		if (!mCallbacksList.contains(callbacks)) {
			mCallbacksList.add(callbacks);
		}
	}

	/**
	 * Linear scan using theSameAppInfo; a null item counts as absent.
	 */
	private boolean hasExisted(final ItemInfo item) {
		if (item != null) {
			for (ShortcutInfo itemInfo : mHomeList) {
				if (itemInfo.theSameAppInfo(item)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * info must be an ApplicationInfo or a ShortcutInfo, or the cast throws. A new object is
	 * stored rather than the dialog's own. It is added to the list only if absent, then written
	 * with TVShellModel.addItemToDatabase, and the grid is refreshed.
	 */
	public void addItemFromAddDialog(ItemInfo info) {
		setLoadOnResume();
		ItemInfo item = null;
		if (info instanceof ApplicationInfo) {
			item = new ApplicationInfo((ApplicationInfo) info).makeShortcut();
		} else {
			item = new ShortcutInfo((ShortcutInfo) info);
		}
		if (!hasExisted(item)) {
			mHomeList.add((ShortcutInfo) item);
		}
		TVShellModel.addItemToDatabase(mWorkContext.mContext, item, -100L,
				0, 1, 1, false);
		refreshGrid();
	}

	// remove item by component name from home data source list
	public void removeItemFromDialog(ItemInfo item) {
		ListAdapter adapter = mHomeGridView.getAdapter();
		int count = adapter.getCount();
		// Scans from the last position downward and removes only the first match it reaches,
		// comparing intent components. Both items must be app or shortcut infos with non-null
		// intents. The database row is deleted before the list entry.
		while (--count >= 0) {
			ItemInfo child = (ItemInfo) adapter.getItem(count);
			if ((child instanceof ApplicationInfo || child instanceof ShortcutInfo)
					&& (item instanceof ApplicationInfo || item instanceof ShortcutInfo)
					&& child.intent != null
					&& item.intent != null
					&& child.intent.getComponent().equals(item.intent.getComponent())) {

				TVShellModel.deleteItemFromDatabase(mWorkContext.mContext, child);
				mHomeList.remove(child);
				break;
			}

		}
		refreshGrid();
	}

	void refreshGrid() {
		mHomeAdapter.notifyDataSetChanged();
	}

	/**
	 * For each home shortcut with ACTION_MAIN and a component, every updated app with an equal
	 * component name refreshes the shortcut's icon from the icon cache and copies its title. For
	 * example, two shortcuts to one component both change.
	 */
	private void updateShortcuts(ArrayList<ApplicationInfo> apps) {
		final int N = mHomeList.size();
		for (int i = 0; i < N; i++) {
			ShortcutInfo si = mHomeList.get(i);
			final Intent intent = si.intent;
			final ComponentName name = intent.getComponent();
			if (Intent.ACTION_MAIN.equals(intent.getAction()) && name != null) {
				final int appCount = apps.size();
				for (int j = 0; j < appCount; j++) {
					ApplicationInfo info = apps.get(j);
					if (info.componentName.equals(name)) {
						si.setIcon(mIconCache.getIcon(si.intent));
						si.title = info.title;
					}
				}
			}
		}
		mHomeAdapter.notifyDataSetChanged();
	}

	/**
	 * Removes by package, not by component: the apps are reduced to package names, so removing one
	 * activity of package p drops every ACTION_MAIN home shortcut from p.
	 */
	void removeItems(ArrayList<ApplicationInfo> apps) {
		final HashSet<String> sp = new HashSet<String>();
		final int appslen = apps.size();
		for (int i = 0; i < appslen; i++) {
			sp.add(apps.get(i).componentName.getPackageName());
		}

		ListAdapter adapter = mHomeGridView.getAdapter();
		int count = adapter.getCount();
		// Walks positions downward because removing from mHomeList, which the adapter reads,
		// shifts only positions that were already visited.
		for (int i = count - 1; i >= 0; i--) {
			final Object o = adapter.getItem(i);
			if (o instanceof ShortcutInfo) {
				ShortcutInfo si = (ShortcutInfo) o;
				final Intent intent = si.intent;
				final ComponentName name = intent.getComponent();
				if (Intent.ACTION_MAIN.equals(intent.getAction()) && name != null) {
					for (String item : sp) {
						if (item.equals(name.getPackageName())) {
							TVShellModel.deleteItemFromDatabase(mWorkContext.mContext, si);
							mHomeList.remove(si);
						}
					}
				}
			}
		}
		mHomeAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean setLoadOnResume() {
		return false;
	}

	@Override
	public void startBinding() {
	}

	@Override
	public void finishBindingItems() {

	}

	@Override
	public void bindAllApplications(ArrayList<ApplicationInfo> apps) {
		// Only forwards to listeners; a full app bind leaves the home list unchanged.
		for (AppChangedNotification callbacks : mCallbacksList) {
			callbacks.notifyAppsChanged();
		}
	}

	@Override
	public void bindAppsAdded(ArrayList<ApplicationInfo> apps) {
		setLoadOnResume();
		for (AppChangedNotification callbacks : mCallbacksList) {
			callbacks.notifyAppsChanged();
		}
	}

	@Override
	public void bindAppsUpdated(ArrayList<ApplicationInfo> apps) {
		setLoadOnResume();
		updateShortcuts(apps);
		for (AppChangedNotification callbacks : mCallbacksList) {
			callbacks.notifyAppsChanged();
		}
	}

	@Override
	public void bindAppsRemoved(ArrayList<ApplicationInfo> apps, boolean permanent) {
		// Home items are removed before listeners run, so the dialog's rebuild, which marks apps
		// found on the home grid, no longer counts the removed shortcuts.
		removeItems(apps);
		for (AppChangedNotification callbacks : mCallbacksList) {
			callbacks.notifyAppsChanged();
		}
	}

	@Override
	public void bindItems(ArrayList<ItemInfo> shortcuts, int start, int end) {
		setLoadOnResume();
		// Processes the half-open range [start, end); start 2 and end 5 read indices 2, 3 and 4.
		// App infos become shortcuts, items already present are skipped, and the grid is notified
		// once after the loop.
		for (int i = start; i < end; i++) {
			ItemInfo item = shortcuts.get(i);
			if (item instanceof ApplicationInfo) {
				item = ((ApplicationInfo) item).makeShortcut();
			}
			if (!hasExisted(item)) {
				mHomeList.add((ShortcutInfo) item);
			}
		}
		mHomeAdapter.notifyDataSetChanged();
	}

	final class HomeAdapter extends ArrayAdapter<ShortcutInfo> {
		/**
		 * Default cell size in pixels, replaced by the frame bitmap's size when that drawable is a
		 * BitmapDrawable with a bitmap.
		 */
		private int mItemWidth = 160;
		private int mItemHeight = 160;

		public HomeAdapter(Context context, List<ShortcutInfo> apps) {
			super(context, 0, apps);
			Drawable draw = context.getResources().getDrawable(
					R.drawable.app_item_animation_frame);
			// item size follows the frame bitmap
			if (draw instanceof BitmapDrawable) {
				Bitmap bm = ((BitmapDrawable) draw).getBitmap();
				if (bm != null) {
					mItemWidth = bm.getWidth();
					mItemHeight = bm.getHeight();
				}
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled view when one is given; the inflated common_app_item layout must
			// be an ApplicationItemView, as the casts below require.
			if (null == convertView) {
				convertView = mLayoutInflater.inflate(R.layout.common_app_item, null);
			}
			final ShortcutInfo info = getItem(position);
			if (info != null) {
				((ApplicationItemView) convertView).setMultiSelected(false);
				((ApplicationItemView) convertView).applyFromShortcutInfo(info,
						mIconCache);
			}
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					mItemWidth, mItemHeight);
			convertView.setLayoutParams(lp);
			convertView.setTag(info);
			return convertView;
		}
	}

	@Override
	public void onClick(View view) {
		// An item view launches its own intent. Any other TextView opens the add-item dialog,
		// creating the helper once with the model and icon cache held at that moment and
		// registering it for app change notices. Later setter calls do not reach an existing
		// helper.
		if (view instanceof ApplicationItemView) {
			ApplicationItemView appItemView = (ApplicationItemView) view;
			((TVShellActivity) mWorkContext.mActivity)
					.startActivitySafety(appItemView.info.intent);
		} else if (view instanceof TextView) {
			if (mDialogHelper == null) {
				mDialogHelper = new HomeAddItemDialogHelper(mWorkContext, this);
				mDialogHelper.setTVShellModel(mTvShellModel);
				mDialogHelper.setIconCache(mIconCache);
				addAppChangedListener(mDialogHelper);
			}
			mDialogHelper.showDialog();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item at this position is a ShortcutInfo from mHomeList, and its intent is launched
		// through startActivitySafety.
		final ShortcutInfo info = (ShortcutInfo) parent.getAdapter().getItem(
				position);
		((TVShellActivity) mWorkContext.mActivity).startActivitySafety(info.intent);
	}
}
