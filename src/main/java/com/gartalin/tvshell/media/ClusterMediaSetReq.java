/*
 * Work request that reloads one device's media set of one type and reports how many sub sets it
 * holds. MediaCatalogHelper queues it on the work thread unless a matching request is already
 * working, and execute then makes exactly one listener callback.
 */
package com.gartalin.tvshell.media;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaSet;
import com.gartalin.tvshell.common.WorkContext;
import com.gartalin.util.Match4Req;
import com.gartalin.util.WorkReq;

/**
 * class for load Device MediaSet.
 * 
 *
 */
class ClusterMediaSetReq implements Match4Req, WorkReq {

	private WorkContext mWorkContext;
	private String mBasePath;
	private MediaCatalogHelper.MediaClusterListener mMediaClusterListener;
	private MediaSet mMediaSet;
	private int mDev;
	private int mTypeBits;

	public ClusterMediaSetReq(WorkContext workContext,
			String basePath, int dev, int typeBits,
			MediaCatalogHelper.MediaClusterListener listener) {
		mWorkContext = workContext;
		mBasePath = basePath;
		mDev = dev;
		mTypeBits = typeBits;
		mMediaClusterListener = listener;
	}

	@Override
	public boolean matchs(WorkReq req) {
		ClusterMediaSetReq r = null;
		try {
			r = (ClusterMediaSetReq) req;
		} catch (Exception e) {
			// nothing
		}
		// Two requests match on device and type alone; a request of any other class fails the
		// cast, is caught, and so never matches.
		return (r != null && mDev == r.mDev && mTypeBits == r.mTypeBits);
	}

	@Override
	public void cancel() {
		// nothing
	}

	@Override
	public void execute() {
		int numCount = 0;
		// device state 1 means mounted
		if (DataManager.getDeviceState(mDev) == 1) {
		    mMediaSet = mWorkContext.mDataManager.getMediaSet(mBasePath);
		    mMediaSet.reload();
		    numCount = mMediaSet.getSubMediaSetCount();
		}
		// When the device is not mounted the count stays 0, and the set passed is null unless an
		// earlier run of this request loaded it.
		mMediaClusterListener.onClusterLoadFinished(mMediaSet, numCount);
	}
}
