/*
 * Feeds a grid of video tiles for one storage device from a media set resolved through
 * DataManager. asyncLoadData picks the device's set and either shows a cached item list at once or
 * asks MediaCatalogHelper to load it; the result comes back in onLoadMediaItemFinished. getView
 * shows cached thumbnails and requests decodes for the rest, and onDecodeComplete scales, caches
 * and places each result. The item list, total count and sort mode are shared by these callbacks,
 * and the load callback applies its changes on the UI thread before notifyDataSetChanged. A
 * ContentObserver on the device's MediaStore video URI is registered when the device changes; on a
 * change it clears the list cache and forces a reload.
 */
package com.gartalin.tvshell.media;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.common.WorkContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Passes itself as decode, extra-action and item-load listener whenever it calls
 * MediaCatalogHelper, so the helper's results come back through the three callback methods below.
 */
public class VideoGridAdapter extends BaseAdapter implements
						       MediaCatalogHelper.DecodeCompleteListener,
                                                       MediaCatalogHelper.DecodeExtraActionListener,
						       MediaCatalogHelper.MediaItemLoadListener {


    /**
     * Keeps a tile's four child views in the tile's tag, so a recycled tile skips the findViewById
     * lookups.
     */
    private static class ViewHolderItem {
        ImageView video;
        TextView name;
        TextView detail;
        TextView duration;
    }

    /**
     * Value reported by getCount. It is set from the loader's totalCount, from a cached list's
     * size, or to 0, so it follows the last load or clear rather than the list itself.
     */
    private int mTotalCount;
    /**
     * Static because the static getName measures titles with it; each constructor replaces it with
     * a fresh paint at a text size of 22 pixels.
     */
    private static Paint mPaint = new Paint();
    private MediaSet mMediaSet;
    private ArrayList<MediaItem> mMediaItemList;
    private LayoutInflater mInflater;
    private WorkContext mWorkContext;
    private int mDeviceType;
    /**
     * Last requested order, 0 for name and 1 for time. It is stored even when no list exists, so
     * each finished load re-sorts with it.
     */
    private int mSortMode=0;
    private MediaBaseView mMediaBaseView;
    /**
     * Created in the constructor but not registered there; registration happens through
     * registerContentObserver, which asyncLoadData calls when the device changes.
     */
    private ContentObserver mContentObserver;

    public VideoGridAdapter( WorkContext workContext, int device, MediaBaseView mediaBaseView ){
        mWorkContext = workContext;
        mDeviceType = device;
        mMediaBaseView = mediaBaseView;
        String path = MediaCatalogHelper.getPathString(device,2);
        mMediaSet = mWorkContext.mDataManager.getMediaSet(path);

        // Change notices are delivered on mWorkContext.mHandler. The whole video list cache is
        // cleared, not just this device's entry, before the forced reload of the current device.
        mContentObserver = new ContentObserver(mWorkContext.mHandler){
            @Override
            public void onChange(boolean selfChange) {

                mWorkContext.mVideoItemListCache.clear();
                asyncLoadData(mDeviceType,false, true);


            }
        };

        mInflater = LayoutInflater.from(mWorkContext.mContext);
        mPaint = new Paint();
        mPaint.setTextSize(22f);
    }

    /**
     * Receives the load that loadMediaItem requested. The list is cached under the set's path
     * before sorting, and because sorting works in place, the cached list ends up in the same
     * order.
     */
    @Override
    public void onLoadMediaItemFinished(final MediaSet parentSet,
            final ArrayList<MediaItem> resultList, final int totalCount) {
        // The list, its count and order change on the UI thread, with the change notice.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                mMediaItemList = resultList;
                mWorkContext.mVideoItemListCache.put(parentSet.getPath(), mMediaItemList);

                if (mMediaItemList != null) {
                    mTotalCount = totalCount;
                    // Reapplies the remembered order; sortMediaItem posts one more
                    // notifyDataSetChanged of its own.
                    sortMediaItem(mSortMode);
                } else {
                    mTotalCount = 0;
                }

                mMediaBaseView.showNoContent(mTotalCount);
                notifyDataSetChanged();
            }
        };
        mWorkContext.mActivity.runOnUiThread(r);
    }

    /**
     * Only results of type 101 are used, and any other type is dropped. The scaled bitmap is
     * cached under the item's path for later getView calls. If the item has an ID, the bitmap is
     * also pushed into the tile now on screen.
     */
    @Override
    public void onDecodeComplete(int type, Bitmap bitmap, MediaItem item) {

        if (type == 101){

            // createScaleBitmp recycles the decoder's bitmap when scaling produced a new one, so
            // only the returned bitmap may be used from here on.
            bitmap =  createScaleBitmp(bitmap,324,214);
            mWorkContext.mVideoDrawableCache.put(item.getPath(), 
						 new FastBitmapDrawable(bitmap));
	    final Integer id = item.getID();
	    if ( id != null ){
		final Drawable d = new FastBitmapDrawable(bitmap); 
		Runnable r = new Runnable(){
			public void
			run(){
			    // Finds the tile by the ID tag set in getView. A tile since recycled for another
			    // item carries a different tag, is not found, and is left alone.
			    if ( (mMediaBaseView != null)&&(null != mMediaBaseView.mGridView) ){
				ImageView thumb = (ImageView)mMediaBaseView.mGridView.findViewWithTag(id);
				if ( thumb != null ){
				    thumb.setImageDrawable(d);
				}
			    }
			}
		    };
		mWorkContext.mActivity.runOnUiThread(r);
	    }
        }
    }

    /**
     * Returns the decoded bitmap unchanged; resizing happens later, in onDecodeComplete.
     */
    @Override
    public Bitmap onExtraAction(Bitmap bitmap, MediaItem item) {
        return bitmap;
    }

    @Override
    public int getCount() {
        return mTotalCount;
    }

    /**
     * Returns the item's content URI rather than the MediaItem, and null while no list is loaded.
     */
    @Override
    public Object getItem(int position) {
        Uri contentUri = null;
        if(mMediaItemList !=null) {
            MediaItem itm = mMediaItemList.get(position);
            contentUri = itm.getContentUri();
        }
        return contentUri;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Opens the player at the clicked video and passes every listed video as a playlist of content
     * URI strings. The current index equals the position because both come from mMediaItemList in
     * its present order.
     */
    public void onItemClick(int position) {
        Uri uri = (Uri) getItem(position);
        Intent intent = new Intent();
        // Together these flags clear any existing task of the target activity before it starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(uri, "video/*");
        intent.putExtra("com.gartalin.video", "com.gartalin.video");
        intent.putStringArrayListExtra("android.intent.wmt_extra.video_list", getPlayList());
        intent.putExtra("android.intent.wmt_extra.video_current", position);

        try{
             mWorkContext.mContext.startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
      * @brief 异步加载媒体文件列表
      * @param deviceType 设备类型
      * @param isdeviceChange 设备类型是否发生改变
      * @param isForceLoad 是否刷新
      */
    public void asyncLoadData(int deviceType,
            boolean isdeviceChange, boolean isForceLoad) {
        // Holds the adapter lock across the device switch, the set lookup and the load request.
        // loadMediaItem takes the same lock again, which Java monitors allow on the same thread.
        synchronized(this){
            mDeviceType = deviceType;

            // mDeviceType is assigned first so that registerContentObserver, through getDevUri,
            // watches the new device's URI.
            if(isdeviceChange) {
                unregisterContentObserver();
                registerContentObserver();
            }

            mMediaSet = mWorkContext.mDataManager.getMediaSet(MediaCatalogHelper.getPathString(deviceType,
                    2));

            loadMediaItem(isForceLoad);
        }

    }

    /**
     * Sorts the current list in place, which also reorders the list held in mVideoItemListCache.
     * Any mode other than 0 or 1 keeps the order but still refreshes; an empty list triggers no
     * refresh.
     */
    public void sortMediaItem(int sortMode) {
        mSortMode = sortMode;
        ArrayList<MediaItem> list = mMediaItemList;
        if (list == null){
            Log.d("VideoGridAdapter","list == null return");
            return;
        }

        if (list.size() > 0) {
            switch (sortMode) {
                case 0:
                    MediaCatalogHelper.sortByName(list);
                    break;

                case 1:
                    MediaCatalogHelper.sortByTime(list);
                    break;

                default:
                    break;
            }
            // The refresh is posted to the UI thread, so callers need not be on it.
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            };
            mWorkContext.mActivity.runOnUiThread(r);
        }
    }

    public void registerContentObserver() {
        mWorkContext.mActivity.getContentResolver().registerContentObserver(
                getDevUri(mDeviceType), true, mContentObserver);

    }

    public void unregisterContentObserver() {

       mWorkContext.mActivity.getContentResolver().unregisterContentObserver(mContentObserver);

    }

    /**
     * Maps the device number to a MediaStore volume name: 0 is local, 1 is sdcard, 2 is udisk, and
     * any other value falls back to local.
     */
    private Uri getDevUri(int deviceInt) {
        String deviceStr;
        switch (deviceInt) {
            case 0:
                deviceStr = "local";
                break;

            case 1:
                deviceStr = "sdcard";
                break;

            case 2:
                deviceStr = "udisk";
                break;

            default:
                deviceStr = "local";
                break;
        }
        return MediaStore.Video.Media.getContentUri(deviceStr);
    }

    /**
     * Content URI strings in current list order, so the positions match the index that onItemClick
     * sends.
     */
    private ArrayList<String> getPlayList() {
        ArrayList<String> playList = new ArrayList<String>();
        for (MediaItem item : mMediaItemList) {
            playList.add(item.getContentUri().toString());
        }
        return playList;
    }

    /**
     * Shortens titles measured wider than 321 pixels. Example: a 400-pixel title with a 20-pixel
     * ellipsis keeps the leading characters that fit in 324 - 20 - 3 = 301 pixels, followed by
     * three dots.
     */
    private static String getName(MediaItem item){
        String name = item.getDisplayName();
        int actualWidth = (int)mPaint.measureText(name);
	
        if ( actualWidth > 321 ){
            String append = "...";		
            int width = (int) mPaint.measureText(append);
            int charsForBits = mPaint.breakText(name, true, (324-width-3),
                    null);
            name = name.substring(0, charsForBits) + append;
        }
        return name;
	
    }
    
    /**
     * createScaledBitmap may return the source itself when it already has the requested size.
     * Recycling only a distinct source keeps the returned bitmap usable.
     */
    private static Bitmap createScaleBitmp( Bitmap src, 
						   int width,
						   int height ){
	Bitmap dst = Bitmap.createScaledBitmap(src,width,height,false);
	if ( dst != src ){
	    src.recycle();
	}
	return dst;
    }
    
    /**
     * Formats seconds as a GMT time of day and picks the pattern by magnitude, then appends s. For
     * example, 45 gives 45s, 125 gives 02:05s and 3725 gives 01:02:05s.
     */
    private static String getDecimalFormatTime(long duration) {
        SimpleDateFormat formatter = null;
        Date currentTime = null;
        String s = "s";
        String dateString = "";
        if (duration >= 3600) {
            formatter = new SimpleDateFormat("HH:mm:ss",
                    Locale.US);
        } else if (duration >= 60 && duration < 3600) {
            formatter = new SimpleDateFormat("mm:ss",
                    Locale.US);
        } else {
            formatter = new SimpleDateFormat("s",
                    Locale.US);
        }

        currentTime = new Date(duration * 1000);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
        dateString = formatter.format(currentTime);
        dateString = dateString + s;
        return dateString;
    }

    /**
     * Picks the largest power-of-1024 unit the size reaches and cuts the float quotient's text one
     * digit after the point; the appended zeros keep that cut inside the string. For 1536, the
     * quotient 1.5 becomes 1.5000, the point sits at index 1, and substring(0, 3) yields 1.5KB. A
     * size of 500 gives 500B.
     */
    private static String convertSize(Long size) {
        String units = "";
        int lastIndex = 0;
        String subString ="";
        if (size >= 1024 * 1024 * 1024) {
            lastIndex = String.valueOf((float) size / (1024 * 1024 * 1024)).indexOf(".");
            subString = String.valueOf((float) size/(1024 * 1024 * 1024))+"000";
            units = subString.substring(0, lastIndex + 2)+"GB";
        } else if (size >= 1024 * 1024) {
            lastIndex = String.valueOf((float) size / (1024 * 1024)).indexOf(".");
            subString = String.valueOf((float) size/(1024 * 1024))+"000";
            units = subString.substring(0, lastIndex + 2)+"MB";
        } else if (size >= 1024) {
            lastIndex = String.valueOf((float) size / (1024)).indexOf(".");
            subString = String.valueOf((float) size/(1024))+"000";
            units = subString.substring(0, lastIndex + 2)+"KB";
        } else if (size < 1024) {
            units = size + "B";
        }
        return units;
    }
    /**
     * Returns true when a cached list was shown at once, and false when a load was requested
     * instead. If the device's DataManager state is not 1, its cached entry is dropped (or every
     * entry when forced), and the device then goes to the loader like an uncached one.
     */
    private boolean
	loadMediaItem(boolean isForceLoad){
        ArrayList<MediaItem> list = null;
	    
        list = mWorkContext.mVideoItemListCache.get(mMediaSet.getPath());
	
	boolean isInserted = DataManager.getDeviceState( mDeviceType ) == 1;
        if ( ! isInserted ) {
            list = null;
            if (isForceLoad){
                mWorkContext.mVideoItemListCache.clear();
            } else {
                mWorkContext.mVideoItemListCache.remove(mMediaSet.getPath());
            }
        }

        if (list == null || isForceLoad ) {
	    synchronized(this){
		// A refused request shows the empty state at once; an accepted request answers later, in
		// onLoadMediaItemFinished.
		if ( ! MediaCatalogHelper.requestLoadAllMediaItem(mWorkContext, mDeviceType,
								  2,
								  this) ){
		    mTotalCount = 0;
		    mMediaItemList = null;
		    mMediaBaseView.showNoContent(mTotalCount);
		    notifyDataSetChanged();
		}
	    }
	    return false;
	    
        } else {
            mMediaItemList = list;
	    
            if (mMediaItemList != null) {
		mTotalCount = mMediaItemList.size();
            }
            mMediaBaseView.showNoContent(mTotalCount);
            notifyDataSetChanged();
        }

	return true;
    }

    /**
     * Each tile is 349 by 338 pixels. Its image view is tagged with the item's ID so
     * onDecodeComplete can find it later. A cached thumbnail is shown at once; otherwise a 324 by
     * 214 decode is requested.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem holder;
        MediaItem item = mMediaItemList.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.media_item, null);
            holder = new ViewHolderItem();
            holder.video = (ImageView) convertView.findViewById(R.id.video);
            holder.name = (TextView) convertView.findViewById(R.id.video_name);
            holder.detail = (TextView) convertView.findViewById(R.id.video_detail);
            holder.duration = (TextView) convertView.findViewById(R.id.video_duration);
            convertView.setTag(holder);
            convertView.setLayoutParams(
                    new AbsListView.LayoutParams( 349,338));
        } else {
            holder = (ViewHolderItem) convertView.getTag();
        }

	holder.video.setTag(item.getID());
        Drawable drawable = mWorkContext.mVideoDrawableCache.get(item.getPath());
        if (drawable != null) {
            holder.video.setImageDrawable(drawable);
        } else {
            MediaCatalogHelper.requestDecodeBitmap(mWorkContext, item, VideoGridAdapter.this,
                       VideoGridAdapter.this, 324, 214);
        }

        holder.name.setText(getName(item));
        // Reads as width x height, four spaces, then the convertSize text, e.g. 1920x1080
        // 1.5GB.
        holder.detail.setText(item.getWidth()+"x"+item.getHeight()+"    "+convertSize(item.getSize()));
        holder.duration.setText("Time :" + getDecimalFormatTime(item.getDurationInSec()));
        return convertView;
    }

    /**
     * Empties the grid only by reporting zero items. The list and caches stay, and the next load
     * sets the count again.
     */
    public void clear() {
        mTotalCount = 0;
        notifyDataSetChanged();
    }

}
