/*
 * Feeds a grid of music items for one storage device at a time, keeping each device's item list
 * and each decoded cover in caches held by the shared WorkContext. asyncLoadData either reuses a
 * cached list for the device or asks MediaCatalogHelper to load one, and onLoadMediaItemFinished
 * then installs that list on the UI thread, sorts it in the current mode and refreshes the grid.
 * getView binds each cell, showing a cached cover or a random placeholder while a decode is
 * requested; onExtraAction frames the decoded image, and onDecodeComplete puts it on the visible
 * cell and into the cover cache. updateIndicatorUI moves the playing marker between cells it finds
 * by their media ID tag.
 */
package com.gartalin.tvshell.media;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.data.ContentListener;
import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.data.Path;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.common.WorkContext;
import com.gartalin.util.LruCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

public class MusicGridAdapter extends BaseAdapter implements MediaCatalogHelper.DecodeCompleteListener,
		MediaCatalogHelper.DecodeExtraActionListener, MediaCatalogHelper.MediaItemLoadListener {
	private WorkContext mWorkContext;
	private MediaBaseView mMediaBaseView;
	/**
	 * The WorkContext's music drawable cache, keyed by item path; in this class it is filled only
	 * in onDecodeComplete.
	 */
	private LruCache<Path, Drawable> mCoverCache;
	/**
	 * Stays -1 until asyncLoadData sets it. It is also the index into mMusicMediaSet, so the
	 * device IDs used here run from 0 to 2.
	 */
	private int mCurrentDeviceID = -1;
	/**
	 * Device and audio ID seen by the last updateIndicatorUI call; they tell the next call which
	 * marker to clear.
	 */
	private int mLastPlay_Dev = -1;
	private int mLastPlay_AudioId = -1;

	/**
	 * 0 sorts by title and 1 by getDataAdded, largest first; any other value keeps the order the
	 * list was loaded in.
	 */
	private int mSortMode = 0;
	/**
	 * Count the grid reports: the size of mList, or 0 while mList is null.
	 */
	private int mTotalCount;
	private ArrayList<MediaItem> mList;
	private LayoutInflater mInflater;
	private static Bitmap sDefaultEdgeBmp;
	private static Bitmap sPlayingBmp;
	private static Paint sPaint;
    /**
     * Five placeholder drawables that wrap sDefaultCover; getView picks one of them at random for
     * each item.
     */
    private static Drawable[] sDefaultItemCover = new Drawable[5];
	private Random mRandom = new Random();
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, Integer> mHashMapItemCoverID = new HashMap<Integer, Integer>();
	private static Bitmap[] sDefaultCover = new Bitmap[5];
	/**
	 * One media set per device index, created on the first asyncLoadData for that device and
	 * subscribed to mContentListener.
	 */
	private MediaSet[] mMusicMediaSet = { null, null, null };

	/**
	 * Whichever set reports a change, every cached list is dropped and the device now shown is
	 * reloaded with isContenDirty true, which forces a fresh load.
	 */
	ContentListener mContentListener = new ContentListener() {
		@Override
		public void onContentDirty() {
			mWorkContext.mMusicGridMediaItemCache.clear();
			asyncLoadData(mCurrentDeviceID, true);
		}
	};

	public MusicGridAdapter(WorkContext workContext, MediaBaseView mediaBaseView) {
		mWorkContext = workContext;
		mMediaBaseView = mediaBaseView;
		initResources();
		mCoverCache = workContext.mMusicDrawableCache;
	}

	/**
	 * The play indicator and edge bitmaps are static and decoded only while null, so once per
	 * process. The five placeholders are decoded and scaled to the cover_default size on every
	 * call, replacing the shared arrays for all instances.
	 */
	public void initResources() {
		if (sPlayingBmp == null) {
			sPlayingBmp = BitmapFactory.decodeResource(mWorkContext.mContext.getResources(), R.drawable.play_indicator);
		}

		if (sDefaultEdgeBmp == null) {
			sDefaultEdgeBmp = BitmapFactory.decodeResource(mWorkContext.mContext.getResources(), R.drawable.cover_default);
		}

		sDefaultCover[0] = BitmapFactory.decodeResource(mWorkContext.mContext.getResources(), R.drawable.cover_default0);
		sDefaultCover[0] = Bitmap.createScaledBitmap(sDefaultCover[0],
				mWorkContext.mResources.getDimensionPixelSize(R.dimen.cover_default_width),
				mWorkContext.mResources.getDimensionPixelSize(R.dimen.cover_default_height), true);

		sDefaultCover[1] = BitmapFactory.decodeResource(mWorkContext.mContext.getResources(), R.drawable.cover_default1);
		sDefaultCover[1] = Bitmap.createScaledBitmap(sDefaultCover[1],
				mWorkContext.mResources.getDimensionPixelSize(R.dimen.cover_default_width),
				mWorkContext.mResources.getDimensionPixelSize(R.dimen.cover_default_height), true);

		sDefaultCover[2] = BitmapFactory.decodeResource(mWorkContext.mContext.getResources(), R.drawable.cover_default2);
		sDefaultCover[2] = Bitmap.createScaledBitmap(sDefaultCover[2],
				mWorkContext.mResources.getDimensionPixelSize(R.dimen.cover_default_width),
				mWorkContext.mResources.getDimensionPixelSize(R.dimen.cover_default_height), true);

		sDefaultCover[3] = BitmapFactory.decodeResource(mWorkContext.mContext.getResources(), R.drawable.cover_default3);
		sDefaultCover[3] = Bitmap.createScaledBitmap(sDefaultCover[3],
				mWorkContext.mResources.getDimensionPixelSize(R.dimen.cover_default_width),
				mWorkContext.mResources.getDimensionPixelSize(R.dimen.cover_default_height), true);

		sDefaultCover[4] = BitmapFactory.decodeResource(mWorkContext.mContext.getResources(), R.drawable.cover_default4);
		sDefaultCover[4] = Bitmap.createScaledBitmap(sDefaultCover[4],
				mWorkContext.mResources.getDimensionPixelSize(R.dimen.cover_default_width),
				mWorkContext.mResources.getDimensionPixelSize(R.dimen.cover_default_height), true);

		// Relies on sDefaultItemCover and sDefaultCover both having five slots.
		for (int i = 0; i < sDefaultItemCover.length; i++) {
			sDefaultItemCover[i] = new FastBitmapDrawable(sDefaultCover[i]);
		}

		if (sPaint == null) {
			sPaint = new Paint();
		}

		mInflater = LayoutInflater.from(mWorkContext.mContext);
	}

	/**
	 * public method
	 */
	public void clear() {
		// The list is let go, not emptied: the same object stays cached for its device.
		mList = null;
		mTotalCount = 0;
		mMediaBaseView.showNoContent(mTotalCount);
		notifyDataSetChanged();
	}

	public void asyncLoadData(int dev, boolean isContenDirty) {
		// Set before taking the lock, so a content change that arrives meanwhile reloads this
		// device.
		mCurrentDeviceID = dev;
		synchronized (this) {
			ArrayList<MediaItem> list = null;
			// First visit to a device: the set is created and subscribed, and no cached list is
			// looked up, so a load is always requested.
			if (mMusicMediaSet[dev] == null) {
				mMusicMediaSet[dev] = mWorkContext.mDataManager.getMediaSet(MediaCatalogHelper.getPathString(dev, 4));
				mMusicMediaSet[dev].addContentListener(mContentListener);
			} else
				list = mWorkContext.mMusicGridMediaItemCache.get(mMusicMediaSet[dev].getPath());

			int state = DataManager.getDeviceState(dev);
			// Any state other than 1 discards the list. A normal call drops only this device's
			// cache entry; a content-change call clears the entries of every device.
			if (state != 1) {
				list = null;
				if (mMusicMediaSet[dev] != null) {
					if (!isContenDirty) {
						mWorkContext.mMusicGridMediaItemCache.remove(mMusicMediaSet[dev].getPath());
					} else {
						mWorkContext.mMusicGridMediaItemCache.clear();
					}
				}
			}

			if (list == null || isContenDirty) {
				// If the helper refuses the request, the grid is emptied at once, since no load
				// callback will follow.
				if (!MediaCatalogHelper.requestLoadMediaItem(mWorkContext, mMusicMediaSet[dev], this, 1)) {
					mList = null;
					mTotalCount = 0;
					mMediaBaseView.showNoContent(mTotalCount);
					notifyDataSetChanged();
				}
			} else {
				mList = list;
				mTotalCount = mList.size();
				mMediaBaseView.showNoContent(mTotalCount);
				// in the sort mode chosen meanwhile, maybe on another device
				sortMediaItem(mSortMode);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Records the mode even when there is no list, so the next list installed is sorted with it.
	 * It reorders mList in place and posts the refresh to the UI thread. An empty list is neither
	 * sorted nor refreshed.
	 */
	public void sortMediaItem(int sortMode) {
		mSortMode = sortMode;
		if (mList == null) {
			Log.d("MusicAdapter", "list == null return");
			return;
		}
		if (mList.size() > 0) {
			switch (sortMode) {
			case 0:
				sortByName(mList);
				break;
			case 1:
				sortByTime(mList);
				break;
			}
			Runnable action = new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			};
			mWorkContext.mActivity.runOnUiThread(action);
		}
	}

	private void sortByName(ArrayList<MediaItem> list) {
		Collections.sort(list, new Comparator<MediaItem>() {
			@Override
			public int compare(MediaItem lhs, MediaItem rhs) {
				// Case-insensitive title order: "abc" comes before "Bcd" because 'a' sorts before
				// 'b'.
				return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
			}
		});
	}

	private void sortByTime(ArrayList<MediaItem> list) {
		Collections.sort(list, new Comparator<MediaItem>() {
			@Override
			public int compare(MediaItem lhs, MediaItem rhs) {
				// Descending order: compare(5, 9) returns 1, so 9 comes first. Plain comparisons
				// are used instead of subtraction, so no overflow can occur.
				return (lhs.getDataAdded() < rhs.getDataAdded()) ? 1 : ((lhs.getDataAdded() > rhs.getDataAdded()) ? -1 : 0);
			}
		});
	}

	/**
	 * This callback is not assumed to run on the UI thread, so the list, its count and order
	 * change there, with the change notice.
	 */
	@Override
	public void onLoadMediaItemFinished(MediaSet mediaSet, final ArrayList<MediaItem> list, int count) {
		synchronized (this) {
			// add a new list to mediaitem cache
			mWorkContext.mMusicGridMediaItemCache.put(mediaSet.getPath(), list);
			mWorkContext.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mList = list;
					mTotalCount = mList.size();
					mMediaBaseView.showNoContent(mTotalCount);
					Log.v("MusicAdapter", "total count = " + mTotalCount);
					// sortMediaItem posts its own refresh only for a non-empty list; the notify
					// below also covers an empty list.
					sortMediaItem(mSortMode);
					notifyDataSetChanged();
				}
			});
		}
	}

	public long[] getQueue() {
		// copy a list
		int playlistSize = mList.size();
		long[] params = new long[playlistSize];
		MediaItem mediaItem;
		for (int i = 0; i < playlistSize; i++) {
			mediaItem = mList.get(i);
			params[i] = mediaItem.getID();
		}
		return params;
	}

	/**
	 * Acts only when the player's device is the one shown. The old marker is cleared only while
	 * playing and only if the last track was on this device. The current track's cell then gets
	 * the play bitmap, or none when paused. findViewWithTag matches the Integer tag that getView
	 * sets and finds only cells that are laid out.
	 */
	public void updateIndicatorUI() {
		int nowAudioId = (int) MusicUtils.getCurrentAudioId();
		int nowDevice = MusicUtils.getDevId();
		if (nowDevice == mCurrentDeviceID) {
			ImageView lastIndicator = (ImageView) mMediaBaseView.mGridView.findViewWithTag(mLastPlay_AudioId);
			if (mLastPlay_Dev == mCurrentDeviceID && lastIndicator != null && MusicUtils.isPlaying())
				lastIndicator.setImageBitmap(null);

			ImageView nowIndicator = (ImageView) mMediaBaseView.mGridView.findViewWithTag(nowAudioId);
			if (nowIndicator != null) {
				if (MusicUtils.isPlaying()) {
					nowIndicator.setImageBitmap(sPlayingBmp);
				} else
					nowIndicator.setImageBitmap(null);
			}
		}
		// Stored even when the devices differ, so the next call knows what to clear.
		mLastPlay_AudioId = nowAudioId;
		mLastPlay_Dev = nowDevice;
	}

	public int getDevice() {
		return mCurrentDeviceID;
	}

	/**
	 * implement of BaseAdapter
	 */
	@Override
	public int getCount() {
		return mTotalCount;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Positions at or past the count give -1.
		return (position < mTotalCount) ? mList.get(position).getID() : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MediaItem mediaItem = mList.get(position);
		int mediaID = mediaItem.getID();
		ViewHolderItem viewHolderItem;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.music_item, null);
			viewHolderItem = new ViewHolderItem();
			viewHolderItem.mTitle = (TextView) convertView.findViewById(R.id.media_title);
			viewHolderItem.mArtist = (TextView) convertView.findViewById(R.id.media_artist);
			viewHolderItem.mCover = (ImageView) convertView.findViewById(R.id.cover_image);
			convertView.setTag(viewHolderItem);
		} else
			viewHolderItem = (ViewHolderItem) convertView.getTag();
		// The tag is reset on every bind, so a recycled cell answers for its new item when decode
		// results and the play marker look it up.
		viewHolderItem.mCover.setTag(mediaID);
		Drawable cover = mCoverCache.get(mediaItem.getPath());
		if (cover == null) {
			// No cached cover: request a decode, which returns through onDecodeComplete, and show
			// a placeholder until then.
			MediaCatalogHelper.requestDecodeBitmap(mWorkContext, mediaItem, this, this,
					mWorkContext.mResources.getDimensionPixelSize(R.dimen.covert_width_without_edge),
					mWorkContext.mResources.getDimensionPixelSize(R.dimen.covert_height_without_edge));
			if (!mHashMapItemCoverID.containsKey(mediaID)) {
				int index = mRandom.nextInt(5);
				mHashMapItemCoverID.put(mediaID, index);
				viewHolderItem.mCover.setBackground(sDefaultItemCover[index]);
			} else {
				int index = mHashMapItemCoverID.get(mediaID);
				viewHolderItem.mCover.setBackground(sDefaultItemCover[index]);
			}

		} else {
			viewHolderItem.mCover.setBackground(cover);
		}
		// The marker is shown only when this item is the current track on the shown device and
		// playing. Otherwise it is cleared, because a recycled cell may still hold it.
		if (mediaItem.getID() == MusicUtils.getCurrentAudioId()
				&& mCurrentDeviceID == MusicUtils.getDevId() && MusicUtils.isPlaying())
			viewHolderItem.mCover.setImageBitmap(sPlayingBmp);
		else
			viewHolderItem.mCover.setImageBitmap(null);
		viewHolderItem.mTitle.setText(mediaItem.getTitle());
		viewHolderItem.mArtist.setText(mediaItem.getArtist());
		return convertView;
	}

	/**
	 * implement of MediaCatalogHelper listeners
	 */
	@Override
	public Bitmap onExtraAction(Bitmap bitmap, MediaItem item) {
		Bitmap targetBitmap = null;
		if (bitmap == null)
			return null;
		
		targetBitmap = Bitmap.createBitmap(
				mWorkContext.mResources.getDimensionPixelSize(R.dimen.cover_default_width),
				mWorkContext.mResources.getDimensionPixelSize(R.dimen.cover_default_height),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);
		canvas.drawBitmap(sDefaultCover[0], 0, 0, sPaint);
		canvas.drawBitmap(bitmap, 1, 1, sPaint);
		canvas.drawBitmap(sDefaultEdgeBmp, 1, 1, sPaint);
		bitmap.recycle();
		return targetBitmap;
	}

	@Override
	public void onDecodeComplete(int status, final Bitmap bitmap, final MediaItem mediaItem) {
		try {
			if (bitmap == null)
				return;
			// Null bitmaps are dropped and status is not checked. The drawable is built on the
			// calling thread, and the view and cache change only on the UI thread.
			final Drawable drawableCache = new FastBitmapDrawable(bitmap);
			mWorkContext.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Looked up on the UI thread, so the cell is the one showing the item now. If
					// the item's cell is no longer visible, the result is neither shown nor cached,
					// so the cover is requested again on the next bind.
					ImageView imageViewByTag = (ImageView) mMediaBaseView.mGridView.findViewWithTag(mediaItem.getID());
					if (imageViewByTag == null)
						return;
					// The real cover replaces the placeholder, so the random index is no longer
					// needed; the map is used on the UI thread only.
					mHashMapItemCoverID.remove(mediaItem.getID());
					imageViewByTag.setBackground(drawableCache);
					mCoverCache.put(mediaItem.getPath(), drawableCache);
				}
			});
		} catch (Exception e) {
			Log.v("MusicAdapter", "ExceptionOccur");
		}
	}

	private class ViewHolderItem {
		TextView mTitle;
		TextView mArtist;
		ImageView mCover;
	}
}
