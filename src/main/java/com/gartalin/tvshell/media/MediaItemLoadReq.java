/*
 * Work request that reloads a media set and hands its items to a listener, flattening the items of
 * every sub set when the set is not a leaf. cancel only sets a flag that execute checks between
 * steps, so once the flag is seen the request stops early and never calls back.
 */
package com.gartalin.tvshell.media;

import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.tvshell.common.WorkContext;
import com.gartalin.util.Log;
import com.gartalin.util.Match4Req;
import com.gartalin.util.WorkReq;

import java.util.ArrayList;

/**
 * class for load MediaItem.
 * 
 *
 */
class MediaItemLoadReq implements Match4Req, WorkReq {

	private boolean mIsCancel = false;
	private MediaSet mMediaSet;
	private MediaCatalogHelper.MediaItemLoadListener mListener;
	// 1 loads all items of a leaf set, otherwise only the first one
	private int mCatchType;
	
	public MediaItemLoadReq(WorkContext workContext, MediaSet mediaset,
			MediaCatalogHelper.MediaItemLoadListener listener, int catchType) {
		mMediaSet = mediaset;
		mListener = listener;
		mCatchType = catchType;
	}

	@Override
	public boolean matchs(WorkReq req) {
		MediaItemLoadReq r = null;
		try {
			r = (MediaItemLoadReq) req;
		} catch (Exception e) {
			// nothing
		}
		// Requests match only when they hold the same set instance.
		return (r != null && mMediaSet == r.mMediaSet);
	}

	@Override
	public void execute() {
	    Log.v("MediaItemLoadReq", "execute set is " + mMediaSet.getPath().toString());
		mMediaSet.reload();
		if (!mIsCancel) {
			ArrayList<MediaItem> itemList = null;
			// Items are appended in sub set order, each sub set read in full; the check before
			// each sub set lets a long load stop between sets.
			if (!mMediaSet.isLeafAlbum()) {
				int subCounts = mMediaSet.getSubMediaSetCount();
				itemList = new ArrayList<MediaItem>();
				for (int i = 0; i < subCounts; i++) {
					if (mIsCancel)
						return;
					MediaSet set = mMediaSet.getSubMediaSet(i);
					int subCount = set.getMediaItemCount();

					ArrayList<MediaItem> tempList = set.getMediaItem(0,
							subCount);
					int size = tempList.size();
					for (int n = 0; n < size; n++) {
						itemList.add(tempList.get(n));
					}
				}
				if (!mIsCancel) {
					mListener.onLoadMediaItemFinished(mMediaSet, itemList, itemList.size());
				}
			} else {
				// Catch type 1 reads the whole leaf set; any other value asks for just 1 item
				// starting at 0.
				int itemNum = 1;
				if (mCatchType == 1) {
					itemNum = mMediaSet.getMediaItemCount();
					itemList = mMediaSet.getMediaItem(0, itemNum);
					Log.v("MediaItemLoadReq","========================list size = "+itemList.size());
				} else {
					itemList = mMediaSet.getMediaItem(0, itemNum);
				}

				if (!mIsCancel) {
					// totalCount is the size of the returned list, not the set's own count.
					mListener.onLoadMediaItemFinished(mMediaSet, itemList, itemList.size());
				}
			}
		}

	}

	@Override
	public void cancel() {
		mIsCancel = true;
	}
}
