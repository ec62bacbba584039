/*
 * Binds a ShortcutInfo to an inflated app cell. The child views are looked up once in
 * onFinishInflate; applyFromShortcutInfo then fills the icon and label, and setChecked shows or
 * hides the check mark.
 */
package com.gartalin.tvshell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One app cell (layout common_app_item): icon, label and, in the add dialog, a check mark on the
 * ticked apps.
 */
public class ApplicationItemView extends LinearLayout {
    public ShortcutInfo info;
    private ImageView mIcon;
    private TextView mTitle;
    private ImageView mCheck;

    public ApplicationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The lookups need the inflated children, so they happen here and not in the constructor;
        // the setters called before inflation would hit null views.
        mIcon = (ImageView) findViewById(R.id.app_icon);
        mTitle = (TextView) findViewById(R.id.app_title);
        mCheck = (ImageView) findViewById(R.id.app_check);
    }

    /**
     * Outside multi-selection no check mark shows.
     */
    public void setMultiSelected(boolean multiSelected) {
        if (!multiSelected) {
            // Turning multi-selection on changes nothing here; the caller checks cells one by one
            // with setChecked.
            setChecked(false);
        }
    }

    public void setChecked(boolean checked) {
        // GONE rather than INVISIBLE, so a hidden check mark takes no room in the layout.
        mCheck.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    public void applyFromShortcutInfo(ShortcutInfo info, IconCache iconCache) {
        this.info = info;
        // A shortcut's own bitmap comes first; otherwise the cache loads or returns the icon of
        // the intent's component.
        mIcon.setImageBitmap(info.mIcon != null ? info.mIcon : iconCache.getIcon(info.intent));
        mTitle.setText(info.title);
    }
}
