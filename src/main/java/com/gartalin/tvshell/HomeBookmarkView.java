/*
 * A LinearLayout that records two flags through plain setters and adds no other behavior.
 */
package com.gartalin.tvshell;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of a bookmark cell on the home grid; it keeps whether multi-selection is on and whether
 * the cell is checked.
 */
public class HomeBookmarkView extends LinearLayout {
    private boolean mMultiSelected;
    private boolean mChecked;

    public HomeBookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void changeMultiSelected(boolean multiSelected) {
        // Only stores the flag; nothing here redraws or relays out the view.
        mMultiSelected = multiSelected;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }
}
