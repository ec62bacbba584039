/*
 * Plain data holder for one row of the bookmark catalog; the comments below tie each id to the
 * browser's provider.
 */
package com.gartalin.tvshell;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * One browser bookmark, bookmark folder or history entry as the bookmark catalog shows it.
 */
public class BookmarkInfo {
    public String title;
    /** Empty for a folder. */
    public String url;
    /** The row's _id in the browser's provider. */
    public int row_id;
    /** 1 for a bookmark or folder, 0 for a history entry. */
    public int source_id;
    /** Non-zero for a folder. */
    public int folder_id;
    /** The id of the folder holding the row. */
    public int parent_id;
    /** Opens url in the browser. */
    public Intent intent;
    /** The thumbnail shown, kept by the home variant of the adapter. */
    public Bitmap icon;
    /**
     * Ticked state during multi-selection; false until set.
     */
    public boolean selected;
}
