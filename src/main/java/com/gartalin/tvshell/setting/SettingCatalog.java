/*
 * Settings catalog entry whose content is one SettingGridView, built in the constructor and
 * returned by every getView call; activating and deactivating it need no work.
 */
package com.gartalin.tvshell.setting;

import android.view.View;
import android.widget.FrameLayout;

import com.gartalin.tvshell.R;
import com.gartalin.tvshell.common.CommonCatalog;
import com.gartalin.tvshell.common.WorkContext;

public class SettingCatalog extends CommonCatalog {

    private SettingGridView mSettingGridView;

    public SettingCatalog(WorkContext workcontext, int id, int string, int drawable) {
        super(workcontext, id, string, drawable);
        mSettingGridView = new SettingGridView(workcontext);
    }

    @Override
    public View getView() {
        return mSettingGridView;
    }

    /**
     * Fills the parent, inset by four margins read from dimension resources and truncated to whole
     * pixels. A new params object is built on each call.
     */
    @Override
    public FrameLayout.LayoutParams getLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        int left = (int) mWorkContext.mResources.getDimension(R.dimen.SettingGrid_x);
        int top = (int) mWorkContext.mResources.getDimension(R.dimen.SettingGrid_y);
        int right = (int) mWorkContext.mResources.getDimension(R.dimen.SettingGrid_margin_right);
        int bottom = (int)mWorkContext.mResources.getDimension(R.dimen.SettingGrid_margin_bottom);
        lp.setMargins(left, top, right, bottom); 
        return lp;
    }

    @Override
    public void onActivate() {
        
    }

    @Override
    public void onDeactivate() {
        
    }

}
