/*
 * Binds a list of ApplicationInfo to grid cells, each inflated from a shared item layout and
 * filled through applyFromShortcutInfo with the app's shortcut and the icon cache. In multi-select
 * mode the cell's check state mirrors app.selected. Every cell gets the same fixed size, read once
 * in the constructor from the frame bitmap. getView passes whatever cache is set at that moment,
 * which is null until setIconCache is called.
 */
package com.gartalin.tvshell.applist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.gartalin.tvshell.ApplicationInfo;
import com.gartalin.tvshell.ApplicationItemView;
import com.gartalin.tvshell.IconCache;
import com.gartalin.tvshell.R;

import java.util.List;

public class ApplistAdapter extends ArrayAdapter<ApplicationInfo> {
    private LayoutInflater mLayoutInflater;
    private IconCache mIconCache;
    private boolean mMultiSelectable = false;
    /**
     * Fallback cell size, kept when the frame drawable is not a BitmapDrawable or has no bitmap.
     */
    private int mItemWidth = 160, mItemHeight = 160;
    
    public ApplistAdapter(Context context, List<ApplicationInfo> objects, boolean isMultiSelectable) {
        // Resource id 0 is enough because getView inflates its own layout and never uses the
        // ArrayAdapter default view.
        super(context, 0, objects);
        mLayoutInflater = LayoutInflater.from(context);
        mMultiSelectable = isMultiSelectable;
        Resources res = context.getResources();
        // item size follows the shortcut background bitmap
        Drawable drawable = res.getDrawable(R.drawable.app_item_animation_frame);
        if (drawable instanceof BitmapDrawable) {
            Bitmap frame = ((BitmapDrawable) drawable).getBitmap();
            if (frame != null) {
                mItemWidth = frame.getWidth();
                mItemHeight = frame.getHeight();
            }
        }
    }
    
    public void setIconCache(IconCache iconCache) {
        mIconCache = iconCache;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with a null parent, so the root's XML layout params are dropped; the params
            // set at the end of getView supply the size instead.
            convertView = mLayoutInflater.inflate(R.layout.common_app_item, null);
        }
        ApplicationInfo app = getItem(position);
        if (app != null) {          
            ((ApplicationItemView)convertView).setMultiSelected(mMultiSelectable);
            if (mMultiSelectable) {
                if (app.selected)
                    ((ApplicationItemView)convertView).setChecked(true);
                else
                    ((ApplicationItemView)convertView).setChecked(false);
            }
            ((ApplicationItemView)convertView).applyFromShortcutInfo(app.makeShortcut(), mIconCache);
        }
        
        // A new params object is made for each bind, e.g. 160 by 160 when no frame bitmap was
        // found.
        AbsListView.LayoutParams param = new AbsListView.LayoutParams(mItemWidth, mItemHeight);        
        convertView.setLayoutParams(param);
        return convertView;
    }
}
