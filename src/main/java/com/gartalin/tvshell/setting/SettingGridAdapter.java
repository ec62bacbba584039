/*
 * Supplies the nine settings tiles. Each tile pairs the icon and title found at the same index of
 * two parallel resource arrays, and all tiles share one size read from dimension resources.
 */
package com.gartalin.tvshell.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartalin.tvshell.R;
import com.gartalin.tvshell.common.WorkContext;

public class SettingGridAdapter extends BaseAdapter{
    /**
     * Index order must match the click positions in SettingGridView and the mItemTitle entries.
     * getCount uses this array's length, so mItemTitle needs at least as many entries.
     */
    private int[] mResID = { R.drawable.net_icon, R.drawable.tv_icon,
	    R.drawable.wallpaper_icon,R.drawable.time_icon,
	    R.drawable.application_icon,
	    R.drawable.system_icon, R.drawable.language_icon, R.drawable.credit_icon,
	    R.drawable.device_icon };
    private int[] mItemTitle = { R.string.network_setting, R.string.tv_setting,
	    R.string.wallpaper_setting,R.string.time_setting,
	    R.string.application_setting,R.string.security_setting,
	    R.string.languageandinput_setting,R.string.privacy_setting,
	    R.string.device_setting};
    private LayoutInflater mInflater;
    private int mItemWidth;
    private int mItemHeight;
    public SettingGridAdapter(WorkContext workContext){
	mInflater = LayoutInflater.from(workContext.mContext);
	mItemWidth = (int) workContext.mResources.getDimension(R.dimen.SettingGridItem_width);
	mItemHeight = (int) workContext.mResources.getDimension(R.dimen.SettingGridItem_height);
    }
    @Override
    public int getCount() {
	return mResID.length;
    }

    /**
     * Tiles carry no item object and no distinct ID; clicks are told apart by position alone.
     */
    @Override
    public Object getItem(int position) {
	return null;
    }

    @Override
    public long getItemId(int position) {
	return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	// Size is set only when a tile is inflated. A recycled tile keeps its size and has only its
	// icon and title rebound.
	if (convertView == null) {
	    convertView = mInflater.inflate(R.layout.setting_item, null);
	    convertView.setLayoutParams(
                    new AbsListView.LayoutParams( mItemWidth, mItemHeight));
	}
	ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
	TextView textview = (TextView) convertView.findViewById(R.id.textView);
	imageView.setImageResource(mResID[position]);
	textview.setText(mItemTitle[position]);
	return convertView;
    }

}
