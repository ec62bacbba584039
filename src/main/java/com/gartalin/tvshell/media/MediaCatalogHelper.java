/*
 * Static entry points that build media path strings, pick a usable storage device, sort item lists
 * and queue load and decode requests. Item and cluster loads go to the work thread and decodes to
 * a separate decode thread; each request later reports through one of the listener interfaces
 * declared here, called from its execute.
 */
package com.gartalin.tvshell.media;

import android.graphics.Bitmap;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.tvshell.common.WorkContext;
import com.gartalin.util.WorkReq;
import com.gartalin.util.WorkThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MediaCatalogHelper {

	public static interface DecodeCompleteListener {
		public void onDecodeComplete(int status, Bitmap bmp, MediaItem mediaItem);
	}
	
	public static interface MediaItemLoadListener {
		public void onLoadMediaItemFinished(MediaSet mediaSet, ArrayList<MediaItem> items, int totalCount);
	}
	
	public static interface MediaClusterListener {
		public void onClusterLoadFinished(MediaSet mediaSet, int totalCount);
	}
	
    public static interface DecodeExtraActionListener {
        public Bitmap onExtraAction(Bitmap b, MediaItem obj);
    }
	
	/**
	 * request to load MediaItem if the device of the mediaSet is mounted.
	 * 
	 * @param workContext
	 * @param mediaSet
	 * @param listener
	 * @param catchType
	 */
	public static boolean requestLoadMediaItem(WorkContext workContext,
			MediaSet mediaSet, MediaItemLoadListener listener, int catchType) {
		// Nothing is queued unless the set's device reports state 1 (mounted); the return value
		// tells the caller which case happened.
		if (DataManager.getDeviceState(DataManager
				.getDeviceFromPath(mediaSet.getPath())) == 1) {
			MediaItemLoadReq req = new MediaItemLoadReq(workContext, mediaSet,
					listener, catchType);
			// A queued request for the same set instance is cancelled and the new one is still
			// added, so the older one skips its callback unless it has already made it.
			WorkReq r = workContext.mWorkThread.getDuplicateWorkReq(req);
			if (r != null) {
				r.cancel();
			}
			workContext.mWorkThread.addReq(req);
			return true;
		}
		return false;
	}

	public static boolean requestLoadAllMediaItem(WorkContext workContext,
			int device, int typeBits, MediaItemLoadListener listener) {
		MediaSet mediaSet = workContext.mDataManager
				.getMediaSet(getPathString(device, typeBits));
		// Catch type 1 asks for every item of a leaf set rather than only the first.
		return requestLoadMediaItem(workContext, mediaSet, listener, 1);
	}

	/**
	 * request to reload MediaSet.
	 * 
	 * @param workContext
	 * @param dev
	 * @param typeBits
	 * @param listener
	 */
	public static void requestLoadMediaCluster(WorkContext workContext, int dev,
			int typeBits, MediaClusterListener listener) {
		ClusterMediaSetReq req = new ClusterMediaSetReq(workContext,
				getPathString(dev, typeBits), dev, typeBits, listener);
		// Unlike item loads, an already working cluster request for the same device and type wins
		// and the new one is dropped.
		if (!workContext.mWorkThread.isDuplicateWorking(req)) {
			workContext.mWorkThread.addReq(req);
		}
	}

	// -1 picks the sd card when it is mounted, otherwise local storage
	public static int getFitestStorage(int tempStorage) {
		// Example: -1 gives 1 if the sd card is mounted, else 0; 2 with usb not mounted gives 0; 0
		// and values other than -1, 1 and 2 come back unchanged.
		if (tempStorage == -1) {
			if (DataManager.getDeviceState(1) == 1) {
				return 1;
			}
			return 0;
		} else if (tempStorage == 1
				&& DataManager.getDeviceState(1) != 1) {
			return 0;
		} else if (tempStorage == 2
				&& DataManager.getDeviceState(2) != 1) {
			return 0;
		}
		return tempStorage;
	}

	public static void requestDecodeBitmap(WorkContext workContext,
			MediaItem item, DecodeCompleteListener listener, DecodeExtraActionListener extralistener, int w, int h) {
	    DecodeReq req = new DecodeReq(workContext, item, listener, extralistener);
	    // The size must be set before queueing, since execute reads it.
	    req.setSize(w, h);
		addToDecodeThread(workContext.mDecodeThread, req);
	}

	private static void addToDecodeThread(WorkThread workThread, DecodeReq req) {
		if (!workThread.isDuplicateWorking(req)) {
			workThread.addReq(req);
		}

	}

	public static void sortByName(ArrayList<MediaItem> items) {
		Collections.sort(items, new Comparator<MediaItem>() {

			@Override
			public int compare(MediaItem lhs, MediaItem rhs) {
				return lhs.getDisplayName().compareToIgnoreCase(
						rhs.getDisplayName());
			}
		});

	}

	public static void sortByTime(ArrayList<MediaItem> items) {
		Collections.sort(items, new Comparator<MediaItem>() {

			@Override
			public int compare(MediaItem lhs, MediaItem rhs) {
				// Newest first: a later date compares as smaller.
				return (lhs.getDateInMs() < rhs.getDateInMs()) ? 1 : (lhs
						.getDateInMs() > rhs.getDateInMs()) ? -1 : 0;
			}
		});

	}

	// device: 0 local, 1 sd, 2 usb; itemTypeBits: 1 image, 2 video, 4 audio
	public static String getPathString(int device, int itemTypeBits) {
		// Only single type bits are accepted, so a combined value such as 3 throws. Example: (2,
		// 1) gives /usb/image and (0, 4) gives /local/audio/-1.
		if (device != 0
				&& device != 1
				&& device != 2) {
			throw new IllegalArgumentException("invalid device " + device);
		}

		if (itemTypeBits != 4
				&& itemTypeBits != 1
				&& itemTypeBits != 2) {
			throw new IllegalArgumentException("invalid itemTypeBits");
		}
		String deviceStr;

		if (0 == device) {
			deviceStr = "/local";
		} else if (1 == device) {
			deviceStr = "/sd";
		} else {
			deviceStr = "/usb";
		}

		String tempType;
		if (1 == itemTypeBits) {
			tempType = "image";
		} else if (2 == itemTypeBits) {
			tempType = "video";
		} else {
			tempType = "audio/-1";
		}

		return deviceStr + "/" + tempType;
	}
}
