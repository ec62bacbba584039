/*
 * Home entry that may carry its own icon bitmap; ApplicationItemView falls back to IconCache when
 * the bitmap is null.
 */
package com.gartalin.tvshell;

import android.graphics.Bitmap;

/**
 * A home grid entry. Without an icon of its own it shows the IconCache's icon for its intent.
 */
public class ShortcutInfo extends ItemInfo {
    Bitmap mIcon;

    ShortcutInfo() {
    }

    public ShortcutInfo(ShortcutInfo info) {
        super(info);
        mIcon = info.mIcon;
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }
}
