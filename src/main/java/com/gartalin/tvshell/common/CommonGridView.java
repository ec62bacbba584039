/*
 * Adds no behaviour to HorizontalGridView: each constructor passes its arguments straight to the
 * matching superclass one, so the grid can be built in code or inflated from layout XML.
 */
package com.gartalin.tvshell.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalGridView;

/**
 * The grid shared by the home, app list, bookmark, media and settings catalogs.
 */
public class CommonGridView extends HorizontalGridView {

    public CommonGridView(Context context) {
        super(context);
    }

    public CommonGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
