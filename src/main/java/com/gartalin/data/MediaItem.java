/*
 * Copies one cursor row of a media store table into final fields, so the item stays readable after
 * the cursor moves or closes. Columns are read by position, so the constructor's indexes must
 * follow the order of PROJECTION. Only getThumbData goes back to storage: it reads an image's file
 * directly, or queries the item's own content URI for the thumb_data blob.
 */
package com.gartalin.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.gartalin.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * One image, video or audio row of the media store, as read by MediaSet.reload().
 */
public class MediaItem {

    private static final String TAG = "MediaItem";

    /** Columns read from the store; "color_major_index" and "thumb_data" are device columns. */
    static final String[] PROJECTION = { "_id", "_data", "_display_name", "title", "artist",
            "datetaken", "date_modified", "date_added", "width", "height", "_size", "duration",
            "color_major_index" };

    private final ContentResolver mResolver;
    private final boolean mIsImage;
    private final Path mPath;
    private final Uri mContentUri;
    private final int mId;
    private final String mFilePath;
    private final String mDisplayName;
    private final String mTitle;
    private final String mArtist;
    private final long mDateInMs;
    private final long mDateAdded;
    private final int mWidth;
    private final int mHeight;
    private final long mSize;
    private final long mDurationInSec;
    private final int mColorMajorIndex;

    /** Reads the cursor's current row, queried with PROJECTION from tableUri. */
    MediaItem(ContentResolver resolver, Path setPath, Uri tableUri, boolean isImage, Cursor c) {
        mResolver = resolver;
        mIsImage = isImage;
        mId = c.getInt(0);
        // The item path extends its set's path by the row id: set "/sd/image/42" and id 7 give
        // "/sd/image/42/7".
        mPath = new Path(setPath + "/" + mId);
        // The URI of this single row, which getThumbData queries again.
        mContentUri = ContentUris.withAppendedId(tableUri, mId);
        mFilePath = c.getString(1);
        mDisplayName = c.getString(2);
        mTitle = c.getString(3);
        mArtist = c.getString(4);
        // date taken in ms; rows without one use the file's modification time (seconds)
        mDateInMs = c.isNull(5) ? c.getLong(6) * 1000 : c.getLong(5);
        mDateAdded = c.getLong(7);
        mWidth = c.getInt(8);
        mHeight = c.getInt(9);
        mSize = c.getLong(10);
        // the store keeps milliseconds
        mDurationInSec = c.getLong(11) / 1000;
        mColorMajorIndex = c.getInt(12);
    }

    public Path getPath() {
        return mPath;
    }

    public int getID() {
        return mId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public Uri getContentUri() {
        return mContentUri;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public long getDateInMs() {
        return mDateInMs;
    }

    /** Seconds, as the store keeps date_added. */
    public long getDataAdded() {
        return mDateAdded;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public long getSize() {
        return mSize;
    }

    public long getDurationInSec() {
        return mDurationInSec;
    }

    public int getColorMajorIndex() {
        return mColorMajorIndex;
    }

    /**
     * The bytes to decode a thumbnail from: an image's own file, or the thumbnail blob the store
     * holds for a video or audio row. Null when there is none.
     */
    public byte[] getThumbData() {
        if (mIsImage) {
            try {
                // Reads the whole file into memory, so a large image costs that many bytes of
                // heap.
                return Files.readAllBytes(new File(mFilePath).toPath());
            } catch (IOException e) {
                // A missing or unreadable file returns null, the same result as an item with no
                // thumbnail.
                Log.w(TAG, "cannot read " + mFilePath + ": " + e);
                return null;
            }
        }
        byte[] data = null;
        // Nothing is cached, so each call runs a new query against the store.
        Cursor c = mResolver.query(mContentUri, new String[] { "thumb_data" }, null, null, null);
        if (c != null) {
            try {
                // When the row is gone, data stays null.
                if (c.moveToFirst()) {
                    data = c.getBlob(0);
                }
            } finally {
                // Closed in finally, so the cursor is released even if getBlob throws.
                c.close();
            }
        }
        return data;
    }
}
