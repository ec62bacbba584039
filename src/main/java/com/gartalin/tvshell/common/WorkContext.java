/*
 * Plain holder of state shared by catalogs: LRU caches keyed by Path for media item lists,
 * drawables and bitmaps of the photo, music and video catalogs, plus the activity, context,
 * resources, handler, data manager and two worker threads. All fields are public and mutable and
 * there is no constructor logic, so whoever creates an instance must fill in the references before
 * catalogs use them.
 */
package com.gartalin.tvshell.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.data.Path;
import com.gartalin.util.LruCache;
import com.gartalin.util.WorkThread;

import java.util.ArrayList;

public final class WorkContext {
	public LruCache<Path, ArrayList<MediaItem>> mMediaItemClusterCache = new LruCache<Path, ArrayList<MediaItem>>(
			64);

	/**
	 * for music catalog
	 */
	public LruCache<Path, ArrayList<MediaItem>> mMusicGridMediaItemCache = new LruCache<Path, ArrayList<MediaItem>>(
			3);

	public LruCache<Path, Drawable> mMusicDrawableCache = new LruCache<Path, Drawable>(
			128);

	public LruCache<Path, ArrayList<MediaItem>> mPhotoClusterMediaItemCache = new LruCache<Path, ArrayList<MediaItem>>(
			64);
	public LruCache<Path, ArrayList<MediaItem>> mPhotoGridMediaItemCache = new LruCache<Path, ArrayList<MediaItem>>(
			64);
	public LruCache<Path, Bitmap> mPhotoClusterBmpCache = new LruCache<Path, Bitmap>(
			128);
	public LruCache<Path, Bitmap> mPhotoGridBmpCache = new LruCache<Path, Bitmap>(
			128);

	/**
	 * for video catalog
	 */
	public LruCache<Path, Drawable> mVideoDrawableCache = new LruCache<Path, Drawable>(
			10);
	public LruCache<Path, ArrayList<MediaItem>> mVideoItemListCache = new LruCache<Path, ArrayList<MediaItem>>(
			3);

	/**
	 * These stay null until assigned; CommonCatalog and HomeCatalog read mContext and mActivity
	 * from here.
	 */
	public Activity mActivity;
	public DataManager mDataManager;
	public Context mContext;
	public Handler mHandler;
	public Resources mResources;
	public WorkThread mWorkThread;
	public WorkThread mDecodeThread;
}
