/*
 * Shows the wallpaper images found in a fixed system directory as a single row of thumbnails, and
 * on a click applies the chosen image as the activity background and saves its path. Thumbnails
 * are decoded on one background thread. getThumbAsyncAt returns a cached bitmap or queues a
 * ThumbTask, and the thread takes tasks off the shared list under mLock. It stores each result in
 * mCacheThumb by position and posts notifyDataSetChanged to the UI thread, so getView runs again
 * and finds the bitmap. init starts the thread and queues every position up front, and
 * onDetachedFromWindow stops the thread and clears the cache.
 */
package com.gartalin.tvshell.setting;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalGridView;
import android.widget.ImageView;

import com.gartalin.media.ImageMan;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.common.WorkContext;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class WallpaperChooserDialog extends HorizontalGridView
		implements AdapterView.OnItemClickListener {
	/**
	 * Guards taskList and the running hand-off; addTask and onDetachedFromWindow notify on it to
	 * wake the decoder thread waiting in run.
	 */
	Object mLock = new Object();

	/**
	 * One pending thumbnail decode: the file to load, the list position that keys the cache, and
	 * the target size.
	 */
	private class ThumbTask {
		String bmpFile;
		int pos;
		int dstWidth;
		int dstHeight;

		/**
		 * Two tasks match when position and file path agree, which addTask uses to skip
		 * duplicates.
		 */
		public boolean equals(ThumbTask t) {
			return t.pos == this.pos && t.bmpFile.equals(this.bmpFile);
		}
	}

	/**
	 * Thumbnails keyed by list position; with default entry-count sizing at most 30 are kept, and
	 * once the least recently used one drops out, getThumbAsyncAt queues it again.
	 */
	LruCache<Integer, Bitmap> mCacheThumb = new LruCache<Integer, Bitmap>(30);
	ThumbDecoderThread mThumbDecoderThread = new ThumbDecoderThread();
	/**
	 * Created on the thread that builds the view, so runnables posted from the decoder run there.
	 */
	Handler mHandler = new Handler();

	private class ThumbDecoderThread extends Thread {
		ArrayList<ThumbTask> taskList = new ArrayList<ThumbTask>();
		boolean running = true;

		/**
		 * Appends a task unless an equal one is already queued, then wakes the decoder; if getView
		 * asks twice for position 3 before it is decoded, only one task is queued.
		 */
		void addTask(ThumbTask t) {
			synchronized (mLock) {
				int size = taskList.size();
				for (int i = 0; i < size; i++)
					if (taskList.get(i).equals(t))
						return;

				taskList.add(t);
				mLock.notify();
				}
		}

		@Override
		public void run() {

			this.setName("DecoderThread");
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// Each pass waits until there is work or running turns false, then handles at most one
			// task; after cancel the loop ends at the next check of running.
			while (running) {

				try {
					synchronized (mLock) {
						while (running && taskList.isEmpty()) {
							Log.i("", "no task, i will wait,running = " + running);
							mLock.wait();
							Log.i("", "i am awake,no work now ,running = " + running);
						}
					}
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				int size = 0;
				ThumbTask task = null;
				synchronized (mLock) {
					size = taskList.size();
					// taken under the lock, as getView adds to the list on the UI thread
					if (size > 0)
						task = taskList.remove(0);
				}
				// size is zero when the wake-up came from cancel with nothing queued, so nothing
				// is decoded.
				if (size > 0) {
					Log.d("", "excute a task: decode "+task.bmpFile);
					Bitmap b1 = ImageMan.loadFile(task.bmpFile, task.dstWidth, task.dstHeight);
					Log.d("", "excute a task: decode end");
					mCacheThumb.put(task.pos, b1);
					// The adapter must be refreshed on the UI thread; getView then reads the new
					// bitmap from the cache.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
						    mWallpaperAdapter.notifyDataSetChanged();
						}
					});
					
				}
			}
			Log.d("", "DecoderThread exit running = " + running);
		}

		/**
		 * Only clears the flag; the caller holds mLock and notifies so a waiting thread wakes and
		 * sees it.
		 */
		public void cancel() {
			running = false;

		}
	}

	private ImageAdapter mWallpaperAdapter;
	private WorkContext mWorkContext;
	private FilesWallpaperSet mWallpaperSet;

	public WallpaperChooserDialog(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public WallpaperChooserDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public WallpaperChooserDialog(Context context) {
		super(context);
		init(context);

	}

	/**
	 * Shared by all three constructors; the decoder thread is started first so the tasks queued at
	 * the end have a consumer.
	 */
	private void init(Context context) {
		mThumbDecoderThread.start();
		setNumRows(1);
		setOnItemClickListener(this);
		setStretchMode(NO_STRETCH);
		int thumbW = (int) getResources().getDimension(R.dimen.wallpaper_thumbnail_width);
		int thumbH = (int) getResources().getDimension(R.dimen.wallpaper_thumbnail_height);
		File f = new File("/system/wmtapp/tvshell-res" + File.separator);
		mWallpaperSet = new FilesWallpaperSet(f, thumbW, thumbH);
		mWallpaperAdapter = new ImageAdapter(context, mWallpaperSet);
		setAdapter(mWallpaperAdapter);
        int count = mWallpaperSet.getCount();
        // Queues a decode for every wallpaper up front, so thumbnails arrive without waiting for
        // the grid to ask for them.
        for(int i=0;i<count;i++)
        	{
        	  mWallpaperSet.getThumbAsyncAt(i);
        	}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		synchronized (mLock) {
			Log.i("", "onDestroy come,mDecoderThread.cancel");
			mThumbDecoderThread.cancel();
			Log.i("", "after cancel: " + mThumbDecoderThread.running);
			mLock.notify();
		}
		try {
			mThumbDecoderThread.join(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCacheThumb.evictAll();
	}

	/**
	 * True when at least one wallpaper file was found.
	 */
	public boolean getVisible() {
		return mWallpaperSet.getCount() != 0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		selectWallpaper(position);
	}

	/**
	 * Serves thumbnails to the grid, while getItem returns the full-size bitmap, which
	 * selectWallpaper relies on.
	 */
	class ImageAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		private FilesWallpaperSet mWallpaperSet;
		/**
		 * Half-transparent black placeholder shown until a thumbnail is decoded.
		 */
		Drawable mDefaultDrawable = new ColorDrawable(0x80000000);

		ImageAdapter(Context context, FilesWallpaperSet set) {
			mLayoutInflater = LayoutInflater.from(context);
			mWallpaperSet = set;
		}

		@Override
		public int getCount() {
			return mWallpaperSet.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mWallpaperSet.getBitmapAt(position);
		}

		public String getItemFileName(int position) {
			return mWallpaperSet.getFilePathAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given; a cache miss shows the placeholder and queues a decode,
		 * and the later notifyDataSetChanged makes the grid call this again.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view;
			if (convertView == null) {
				view = (ImageView) mLayoutInflater.inflate(
						R.layout.wallpaper_item, parent, false);
			} else {
				view = (ImageView) convertView;
			}
			Drawable d;
			Bitmap b = mWallpaperSet.getThumbAsyncAt(position);
			if (b != null)
				d = new BitmapDrawable(getResources(), b);
			else
				d = mDefaultDrawable;
			view.setImageDrawable(d);
			d.setDither(true);
			return view;
		}
	}

	private void selectWallpaper(int position) {
		// Loads the full image on the UI thread; it is null if loading ran out of memory.
		Bitmap bmp = (Bitmap) mWallpaperAdapter.getItem(position);
		// setWorkContext must have been called before any click, and the activity must contain a
		// view with id WholeBG.
		View view = mWorkContext.mActivity.findViewById(R.id.WholeBG);
		Resources res = mWorkContext.mActivity.getResources();
		view.setBackground(new BackgroundDrawable(res, bmp));
		String file = mWallpaperAdapter.getItemFileName(position);
		// Stores the chosen path under cur_wallpaper; commit writes it before returning.
		mWorkContext.mActivity
				.getSharedPreferences("wallpaper",
						Context.MODE_PRIVATE).edit()
				.putString("cur_wallpaper", file)
				.commit();
	}

	public void setWorkContext(WorkContext workContext) {
		mWorkContext = workContext;
	}

	/**
	 * Fixed list of wallpaper files in one directory plus the thumbnail size; positions index
	 * mFiles and key mCacheThumb, so the list must stay the same after construction.
	 */
	class FilesWallpaperSet {
		public FilesWallpaperSet(File f, int thumbW, int thumbH) {
			mFiles = f.list(filter);
			this.thumbW = thumbW;
			this.thumbH = thumbH;
			rootPath = f.getAbsolutePath();
		}

		/**
		 * Accepts names that start with wallpaper and end in jpg, jpeg or png in all lower or all
		 * upper case: wallpaper1.png and wallpaper2.JPG pass, wallpaper3.Png and bg.jpg do not.
		 */
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.startsWith("wallpaper")
						& (filename.endsWith(".jpg") | filename.endsWith(".JPG")
								| filename.endsWith(".jpeg")
								| filename.endsWith(".JPEG")
								| filename.endsWith(".png") | filename
								.endsWith(".PNG"));
			}
		};
		int thumbW, thumbH;
		String rootPath;
		String[] mFiles;

		public int getCount() {
			// the directory may be missing, in which case list() gives null
			return mFiles == null ? 0 : mFiles.length;
		}

		/**
		 * Returns the cached thumbnail or null; on a miss it queues a decode at thumbW by thumbH,
		 * and the caller gets the bitmap on a later call.
		 */
		public Bitmap getThumbAsyncAt(int position) {
			Bitmap b = mCacheThumb.get(position);
			String filename = rootPath + File.separator + mFiles[position];
			if (b == null) {
				ThumbTask task = new ThumbTask();
				task.bmpFile = filename;
				task.pos = position;
				task.dstWidth = thumbW;
				task.dstHeight = thumbH;
				mThumbDecoderThread.addTask(task);
			}
			return b;
		}

		/**
		 * Loads the image by full path; an OutOfMemoryError is swallowed and null returned.
		 */
		public Bitmap getBitmapAt(int position) {
			Bitmap bitmap = null;
			try {
				bitmap = ImageMan.loadFile(rootPath + File.separator
						+ mFiles[position], 0, 0, 279);
			} catch (java.lang.OutOfMemoryError e) {
			}
			return bitmap;
		}

		public String getFilePathAt(int position) {
			return rootPath + File.separator + mFiles[position];
		}
	}

}
