/*
 * Shows a one-row photo grid as a catalog page and forwards the page's lifecycle, back key, menu
 * and storage events to that grid. On activation it picks a storage through
 * MediaCatalogHelper.getFitestStorage from the grid's current device. It clears the adapter only
 * when the grid reports a background device change, then reloads and selects that storage.
 */
package com.gartalin.tvshell.media;

import android.view.View;
import android.widget.FrameLayout;

import com.gartalin.tvshell.R;
import com.gartalin.tvshell.common.CommonCatalog;
import com.gartalin.tvshell.common.WorkContext;

/**
 * Photo catalog view
 */
public class PhotoCatalog extends CommonCatalog
    implements MediaBaseView.IOnMenuClickListener, MediaBaseView.IOnStorageStatusChangeListener {
    private WorkContext mWorkContext;
    private PhotoGridView mPhotoGridView;

    public PhotoCatalog(WorkContext context, int id, int titleRes, int iconRes) {
        super(context, id, titleRes, iconRes);
        mWorkContext = context;
        mPhotoGridView = new PhotoGridView(mWorkContext.mContext);
        mPhotoGridView.setOnStorageChangeListener(this);
        mPhotoGridView.setOnMenuClickListener(this);
        mPhotoGridView.setNumRows(1);
    }

    @Override
    public View getView() {
        return mPhotoGridView;
    }

    @Override
    public FrameLayout.LayoutParams getLayoutParams() {
        // Fills the parent, inset by four margins read from dimension resources. Each margin is
        // cast to int, so fractional pixels are dropped.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int leftMargin = (int) mWorkContext.mContext.getResources().getDimension(
            R.dimen.photo_catalog_margin_left);
        int topMargin = (int) mWorkContext.mContext.getResources().getDimension(
            R.dimen.photo_catalog_margin_top);
        int rightMargin = (int) mWorkContext.mContext.getResources().getDimension(
            R.dimen.photo_catalog_magrin_right);
        int bottomMargin = (int) mWorkContext.mContext.getResources().getDimension(
            R.dimen.photo_catalog_margin_bottom);
        fl.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        return fl;
    }

    @Override
    public void onActivate() {
        mPhotoGridView.onActive();
        int device = mPhotoGridView.getCurrentBaseDevice();
        int fitestStorage = MediaCatalogHelper.getFitestStorage(device);
        boolean backgroundChange = mPhotoGridView.isDeviceBackgroundChange();
        if (backgroundChange) {
            mPhotoGridView.getAdapter().clear();
        }
        // The reload is requested before the grid's current device is updated to the chosen
        // storage.
        mPhotoGridView.refreshData(fitestStorage, 0);
        mPhotoGridView.setCurrentDevice(fitestStorage);
    }

    @Override
    public void onDeactivate() {
        mPhotoGridView.onDeactivate();
    }

    @Override
    public View getDeviceSwitcherView() {
        return mPhotoGridView.getDeviceSwitcherView();
    }

    @Override
    public void onStorageStatusChange(int deviceId, String state, boolean fromSwitcherDevice) {
        // Every storage event reloads the reported device, whatever its state and whether or not
        // it came from the switcher.
        mPhotoGridView.refreshData(deviceId, 0);
    }

    @Override
    public void onMenuClickListener() {
        mPhotoGridView.showMenu();
    }

    @Override
    public boolean onBackPressed() {
        return mPhotoGridView.onBackPressed();
    }
}
