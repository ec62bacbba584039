/*
 * Video catalog page. It hosts a one-row MediaBaseView grid backed by VideoGridAdapter, with a
 * popup menu for refresh and sorting. The device is chosen at construction and resolved again on
 * each activation. onActivate registers the adapter's content observer and onDeactivate removes
 * it, so the two are meant to be called in pairs. Storage changes reported by the view reload the
 * adapter for the new device.
 */
package com.gartalin.tvshell.media;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.gartalin.data.DataManager;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.common.CommonCatalog;
import com.gartalin.tvshell.common.WorkContext;

public class VideoCatalog extends CommonCatalog implements AdapterView.OnItemClickListener,
    PopupMenu.OnMenuItemClickListener, MediaBaseView.IOnStorageStatusChangeListener{
    private WorkContext mWorkContext;
    private MediaBaseView mVideoView;
    VideoGridAdapter mVideoAdapter;
    /**
     * Static, so the device choice is shared by every VideoCatalog instance in the process.
     */
    private static int mDeviceType = -1;

    public VideoCatalog(WorkContext workcontext, int id, int titleId, int iconId) {
        super(workcontext, id, titleId, iconId);
        mWorkContext = workcontext;
        mVideoView = new MediaBaseView(mWorkContext.mContext);
        mVideoView.setGridOnItemClickListener(this);
        mVideoView.setNumRows(1);
        mVideoView.setOnStorageChangeListener(this);
        // Starts on device 1 when DataManager reports state 1 for it, otherwise on device 0.
        if (DataManager.getDeviceState(1) == 1) {
            mDeviceType = 1;
        } else {
            mDeviceType = 0;
        }
        mVideoAdapter = new VideoGridAdapter(mWorkContext, mDeviceType, mVideoView);
        mVideoView.setGridAdapter(mVideoAdapter);
        mVideoView.setSelector(R.drawable.video_selector_grid);
        mVideoView.initPopMenu(mWorkContext, R.menu.music_popupmenu, this);
    }

    @Override
    public View getView() {
        return mVideoView;
    }

    @Override
    public FrameLayout.LayoutParams getLayoutParams() {
        // Fills the parent, inset by four margin dimensions.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        int left = (int) mWorkContext.mContext.getResources().getDimension(
            R.dimen.movie_lockview_magin_left);
        int top = (int) mWorkContext.mContext.getResources().getDimension(
            R.dimen.movie_lockview_magin_top);
        int right = (int) mWorkContext.mContext.getResources().getDimension(
            R.dimen.movie_lockview_magin_right);
        int bottom = (int) mWorkContext.mContext.getResources().getDimension(
            R.dimen.movie_lockview_magin_bottom);
        layoutParams.setMargins(left, top, right, bottom);
        return layoutParams;
    }

    @Override
    public View getDeviceSwitcherView() {
        return mVideoView.getDeviceSwitcherView();
    }

    @Override
    public void onActivate() {
        // The device is the view's current one passed through getFitestStorage, and the view is
        // then set to that result. When the view reports a background device change, the adapter
        // is cleared before the reload so that old items are not shown.
        mDeviceType = mVideoView.getCurrentBaseDevice();
        mDeviceType = MediaCatalogHelper.getFitestStorage(mDeviceType);
        boolean isChange = mVideoView.isDeviceBackgroundChange();
        if (isChange) {
            mVideoAdapter.clear();
        }
        mVideoView.onActive();
        mVideoView.setCurrentDevice(mDeviceType);
        mVideoAdapter.registerContentObserver();
        mVideoAdapter.asyncLoadData(mDeviceType, isChange, true);
    }

    @Override
    public void onDeactivate() {
        mVideoView.onDeactivate();
        mVideoAdapter.unregisterContentObserver();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mVideoAdapter.onItemClick(position);
    }

    @Override
    public void onStorageStatusChange(int device, String action, boolean isCallForUI) {
        // Reloads only when the device differs. Events for the current device are ignored. A
        // storage broadcast forces the load, a click on the switcher does not.
        if (mDeviceType != device) {
            mDeviceType = device;
            mVideoAdapter.asyncLoadData(device, true, !isCallForUI);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_refresh:
            // Refresh reloads the current device with both flags set, as a storage broadcast does.
            // The sort modes are 1 for date and 0 for name.
            mVideoAdapter.asyncLoadData(mDeviceType, true, true);
            break;
        case R.id.action_sort_by_date:
            mVideoAdapter.sortMediaItem(1);
            item.setChecked(true);
            break;
        case R.id.action_sort_by_name:
            mVideoAdapter.sortMediaItem(0);
            item.setChecked(true);
            break;
        default:
            break;
        }
        // The menu is dismissed after any item, and returning true marks the click as handled.
        mVideoView.popupMenuNeedDismiss();
        return true;
    }
}
