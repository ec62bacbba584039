/*
 * Shows the full list of installed apps as a page in a CommonGridView, with a fixed row count
 * taken from resources. The adapter is bound to the catalog's own list, mAppList.
 * notifyAppsChanged refills that list from the model's all-apps list and tells the adapter, and it
 * runs on each activation as well as through the HomeCatalog app-change callback. Clicking a cell
 * launches that app's intent through the activity's startActivitySafety. The model and icon cache
 * are wired in after construction through setTVShellModel and setIconCache.
 */
package com.gartalin.tvshell.applist;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.gartalin.tvshell.AllAppsList;
import com.gartalin.tvshell.ApplicationInfo;
import com.gartalin.tvshell.IconCache;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.TVShellActivity;
import com.gartalin.tvshell.TVShellModel;
import com.gartalin.tvshell.common.CommonCatalog;
import com.gartalin.tvshell.common.CommonGridView;
import com.gartalin.tvshell.common.WorkContext;
import com.gartalin.tvshell.home.HomeCatalog;

import java.util.ArrayList;

public class ApplistCatalog extends CommonCatalog implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, HomeCatalog.AppChangedNotification {
    private WorkContext mWorkContext;
    private CommonGridView mApplistGridView;
    private ApplistAdapter mApplistAdapter;
    private LayoutInflater mLayoutInflater;
    /**
     * The adapter keeps this exact list instance, so it must be refilled in place; assigning a new
     * list here would leave the grid showing the old contents.
     */
    private ArrayList<ApplicationInfo> mAppList = new ArrayList<ApplicationInfo>();
    private TVShellModel mTVShellModel;
    
    public ApplistCatalog(WorkContext workContext, int clsId,
            int catalogTitleId, int catalogIconId) {
        super(workContext, clsId, catalogTitleId, catalogIconId);       
        // The grid and adapter are created here, so setIconCache may only be called after
        // construction, and it then reaches the adapter.
        init(workContext);        
    }
    
    private void init(WorkContext workContext) {
        mWorkContext = workContext;
        mLayoutInflater = LayoutInflater.from(mWorkContext.mContext);
        
        //create grid view
        mApplistGridView = (CommonGridView)mLayoutInflater.inflate(R.layout.home_layout, null);
        FrameLayout.LayoutParams gridViewParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        gridViewParam.gravity = Gravity.CENTER;
        mApplistGridView.setLayoutParams(gridViewParam);
        // The row count comes from an integer resource, so the grid's height in items depends on
        // the resource configuration.
        final int numRow = mWorkContext.mActivity.getResources().getInteger(R.integer.app_grid_view_rownum);
        mApplistGridView.setNumRows(numRow);
        mApplistGridView.setHorizontalSpacing(10);
        mApplistGridView.setVerticalSpacing(14);
        mApplistGridView.setStretchMode(GridView.NO_STRETCH);
        // getDimension returns pixels as a float, and the cast truncates it, e.g. 120.75 becomes
        // 120.
        mApplistGridView.setRowHeight((int)(mWorkContext.mContext.getResources().getDimension(R.dimen.app_item_row_height)));
        mApplistGridView.setOnItemClickListener(this);
        mApplistGridView.setOnItemLongClickListener(this);
        mApplistGridView.setOnItemLongClickListener(this);
        
        // false turns off check marks, so cells only launch apps.
        mApplistAdapter = new ApplistAdapter(mWorkContext.mContext, mAppList, false);
        mApplistGridView.setAdapter(mApplistAdapter);
        mApplistGridView.setSelector(R.drawable.app_home_grid_view_item_seletor);
    }

    @Override
    public void onActivate() {
        notifyAppsChanged();
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public View getView() {
        return mApplistGridView;
    }

    @Override
    public FrameLayout.LayoutParams getLayoutParams() {
        // The page fills its parent minus margins from four dimension resources, each truncated to
        // whole pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int magrinLeft = (int)mWorkContext.mContext.getResources().getDimension(R.dimen.home_grid_view_left_margin);
        int magrinTop = (int)mWorkContext.mContext.getResources().getDimension(R.dimen.home_grid_view_top_margin);
        int magrinRight = (int)mWorkContext.mContext.getResources().getDimension(R.dimen.home_grid_view_right_margin);
        int magrinBottom= (int)mWorkContext.mContext.getResources().getDimension(R.dimen.home_grid_view_bottom_margin);
        params.setMargins(magrinLeft, magrinTop, magrinRight, magrinBottom);
        return params;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The item is read from the clicked view's adapter at the given position, and its intent
        // is handed to the activity.
        ApplicationInfo info = (ApplicationInfo) parent.getAdapter().getItem(position);
        ((TVShellActivity)mWorkContext.mActivity).startActivitySafety(info.intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        
    }
    
    public void setTVShellModel(TVShellModel m) {
        mTVShellModel = m;
    }
    
    public void setIconCache(IconCache iconCache) {
        mApplistAdapter.setIconCache(iconCache);
    }
    
    /**
     * If either list is null, nothing changes. Otherwise the local list becomes a copy of
     * all.data's references in the same order, while the ApplicationInfo objects themselves stay
     * shared.
     */
    private void cloneAllApplist(AllAppsList all, ArrayList<ApplicationInfo> local) {
        if (all == null || local == null)
            return;
        
        local.clear();
        local.addAll(all.data);
    }

    @Override
    public void notifyAppsChanged() {
        // Until setTVShellModel has been called, notifications do nothing and the grid stays empty.
        if (mTVShellModel != null) {
            cloneAllApplist(mTVShellModel.getAllAppList(), mAppList);
            // The list changed in place, so the adapter must be told in order for the grid to
            // rebind its cells.
            mApplistAdapter.notifyDataSetChanged();
        }
    }
}
