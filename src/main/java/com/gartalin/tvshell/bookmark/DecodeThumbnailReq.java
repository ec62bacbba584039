/*
 * Builds a thumbnail of a fixed size for one bookmark or history entry and passes it, with the
 * grid position it was made for, to an OnDecodeCompletedListener. execute reads the thumbnail blob
 * for the item's row from the provider and decodes it with ImageMan at the target size, or falls
 * back to the default image. It then scales the result to exactly the target size. cancel does
 * nothing, so it has no effect on a queued or running request.
 */
package com.gartalin.tvshell.bookmark;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BrowserContract;

import com.gartalin.media.ImageMan;
import com.gartalin.tvshell.BookmarkInfo;
import com.gartalin.util.WorkReq;

/**
 * adapt logo_image to specific width and height
 */
public class DecodeThumbnailReq implements WorkReq {

    private Context mContext;
    private final int THUMBNAIL_WIDTH;
    private final int THUMBNAIL_HEIGHT;
    /**
     * Passed back unchanged to the listener together with the bitmap.
     */
    protected int mPosition;
    private Bitmap mDefaultThumb;
    private OnDecodeCompletedListener mListener;
    
    private BookmarkInfo mItem;
    
    public DecodeThumbnailReq(Context context, BookmarkInfo item,
            int position, int thumbwidth,  int thumHeight, Bitmap def_image, OnDecodeCompletedListener listener){
        mContext = context;
        mItem = item;
        mPosition = position;
        THUMBNAIL_WIDTH = thumbwidth;
        THUMBNAIL_HEIGHT = thumHeight;
        mDefaultThumb = def_image;
        mListener = listener;
    }
    @Override
    public void cancel() {

    }

    public void execute() {
        Bitmap b;
        byte[] data = getBitmapData(mContext, mItem);
        // A missing blob, or one of 10 bytes or fewer, falls back to the default thumbnail.
        if (data == null || data.length <= 10) {
            b = resizeBitmap(mContext, mDefaultThumb, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
        } else {
            b = ImageMan.loadMem(data, 0, data.length, 
                    THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, 0);
            // loadMem already receives the target size; resizeBitmap returns its result unchanged
            // when the size matches and scales it otherwise.
            b = resizeBitmap(mContext, b, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
        }
        if(mListener != null){
            // Called directly on the thread running execute, not posted to the UI thread.
            mListener.OnDecodeCompleted(b, mPosition);
        }
    }
    /**
     * read the thumbnail from browser provider by row_id
     */
    private static byte[] getBitmapData(Context context, BookmarkInfo info) {
        byte[] data = null;
        ContentResolver resolver = context.getContentResolver();
        final String[] projection = new String[] { "thumbnail" };
        int rowid = info.row_id;
        Uri url;
        // Source 1 reads the bookmarks table by row id; any other source reads the history table.
        if (info.source_id == 1) {
            url = ContentUris.withAppendedId(
                    BrowserContract.Bookmarks.CONTENT_URI, rowid);
        } else {
            url = ContentUris.withAppendedId(
                    BrowserContract.History.CONTENT_URI, rowid);
        }
        Cursor c = null;
        try {
            c = resolver.query(url, projection, null, null, null);
            // Only a result of exactly one row is used; anything else leaves data null.
            if (c != null && c.moveToFirst() && 1 == c.getCount()) {
                data = c.getBlob(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return data;
    }
    /**
     * Resize a bitmap.
     */
    public static Bitmap resizeBitmap(Context context, Bitmap bitmap,
            int width, int height) {
        Bitmap ret = null;
        if (bitmap == null){
            // A null bitmap throws instead of returning null.
            throw new NullPointerException("Bitmap cannot be Null");
        }
        // An input of the requested size is returned as is. Otherwise createScaledBitmap with
        // filtering builds a new bitmap and the input is left unchanged.
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        
        ret = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return ret;
    }
    /**
     * callback when adapt end.
     */
    public interface OnDecodeCompletedListener{
        public void OnDecodeCompleted(Bitmap b, int pos);
    }
}
