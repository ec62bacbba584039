/*
 * Work request that turns a media item's thumbnail bytes into a bitmap of a requested size, lets
 * an optional hook replace that bitmap, and reports a status code to the completion listener.
 * MediaCatalogHelper creates it, sets its size and queues it on the decode thread unless a
 * matching request is already working.
 */
package com.gartalin.tvshell.media;

import android.graphics.Bitmap;

import com.gartalin.data.MediaItem;
import com.gartalin.media.ImageMan;
import com.gartalin.tvshell.common.WorkContext;
import com.gartalin.util.Match4Req;
import com.gartalin.util.WorkReq;

/**
 * class for decode Bitmap work.
 * 
 *
 */
class DecodeReq implements Match4Req, WorkReq {

	private MediaItem mItem;
	private MediaCatalogHelper.DecodeCompleteListener mListener;
    private MediaCatalogHelper.DecodeExtraActionListener mExtraActionListener;
    /**
     * The target size stays 200x200 unless setSize is called before the request is queued.
     */
    private int bmpWidth = 200;
    private int bmpHeight = 200;
	
    public DecodeReq(WorkContext workContext, MediaItem item,
        MediaCatalogHelper.DecodeCompleteListener listener, MediaCatalogHelper.DecodeExtraActionListener extralistener) {
        mItem = item;
        mListener = listener;
        mExtraActionListener = extralistener;
    }
    
    public void setSize(int w, int h) {
        bmpWidth = w;
        bmpHeight = h;
    }
    @Override
    public boolean matchs(WorkReq req) {
        DecodeReq r = null;
        try {
            r = (DecodeReq) req;
        } catch (Exception e) {
        	// nothing
        }
        // Requests are duplicates only for the same item instance with the same two listener
        // instances.
        return (r != null && mItem == r.mItem && mListener == r.mListener && mExtraActionListener == r.mExtraActionListener);
    }
    
    @Override
    public void execute() {
        Bitmap bmp = null;
        byte[] bytes = mItem.getThumbData();
        // 101: decoded, 102: no thumbnail data, 103: decode failed
        int status = 101;
        if (bytes != null) {
            // The default 200x200 size decodes with one mode flag and every other size with a
            // different one.
            if (bmpWidth == 200 && bmpHeight == 200) {
                bmp = ImageMan.loadMem(bytes, 0, bytes.length,
                        bmpWidth, bmpHeight, 278);
            } else {
                bmp = ImageMan.loadMem(bytes, 0, bytes.length,
                        bmpWidth, bmpHeight, 276);
            }
            // The hook runs even when decoding gave null, and its result, null included, is what
            // decides status 103.
            if (mExtraActionListener != null) {
                bmp = mExtraActionListener.onExtraAction(bmp, mItem);
            }
            if (bmp == null)
                status = 103;
        } else {
            status = 102;
        }
        mListener.onDecodeComplete(status, bmp, mItem);
    }
    
	@Override
	public void cancel() {
		// nothing
	}

}
