/*
 * Feeds a grid of photo folders for one device, each cell showing a folder's first photo, its name
 * and its directory's modification date. requestLoadMedia asks MediaCatalogHelper for the device's
 * cluster set, and onClusterLoadFinished installs that set and its count on the UI thread. For
 * each cell, getView requests the folder's item list and then the bitmap of its first item, and
 * both are cached in WorkContext. Each callback stores its result and refreshes the grid, so a
 * cell fills in over successive binds. A content change on the set reloads the current device.
 */
package com.gartalin.tvshell.media;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartalin.data.ContentListener;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.data.Path;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.common.WorkContext;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PhotoClusterAdapter extends BaseAdapter 
    implements MediaCatalogHelper.DecodeCompleteListener,MediaCatalogHelper.DecodeExtraActionListener,
    MediaCatalogHelper.MediaClusterListener,MediaCatalogHelper.MediaItemLoadListener {
    private WorkContext mWorkContext;
    private LayoutInflater mInflater;
    private int mTotalCount;
    private MediaBaseView mMediaBaseView;
    /**
     * Cell size read from dimension resources and applied to each newly inflated cell.
     */
    private int mItemWidth;
    private int mItemHeight;
    private int mCurrentDev;
    /**
     * The folder set whose subsets are indexed by grid position; it is replaced only on the UI
     * thread.
     */
    private MediaSet mMediaSet = null;
    private ContentListener mContentListener = new ContentListener(){
        @Override
        public void onContentDirty() {
            requestLoadMedia(mCurrentDev, 0);
        }
    };

    public PhotoClusterAdapter(WorkContext workContext,MediaBaseView mediaBaseView) {
        mWorkContext = workContext;
        mInflater = LayoutInflater.from(mWorkContext.mContext);
        mTotalCount = 0;
        mMediaBaseView = mediaBaseView;
        mItemWidth = (int)mWorkContext.mResources.getDimension(R.dimen.photo_cluster_item_width);
        mItemHeight = (int)mWorkContext.mResources.getDimension(R.dimen.photo_cluster_item_height);
    }

    @Override
    public int getCount() {
       return mTotalCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns the folder's Path, or null before any set has loaded.
        Path itemPath = null;
        if (mMediaSet != null){
            itemPath = mMediaSet.getSubMediaSet(position).getPath();
        }
        return itemPath;
    }

    @Override
    public long getItemId(int position) {
        
      // The position itself serves as the ID.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaItem mediaItem = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cluster_item, null);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(mItemWidth, mItemHeight);
            convertView.setLayoutParams(lp);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.cluster_item);
        TextView textview = (TextView) convertView.findViewById(R.id.cluster_item_title);
        TextView textdate = (TextView) convertView.findViewById(R.id.cluster_item_date);
        // a recycled cell keeps no labels of the folder it showed before
        textview.setText("");
        textdate.setText("");
        if (mMediaSet != null) {
            MediaSet itemSet = mMediaSet.getSubMediaSet(position);
            ArrayList<MediaItem> items = mWorkContext.mPhotoClusterMediaItemCache.get(itemSet.getPath());
            // No list yet: request it and show the folder icon. The first bind after the load
            // finishes moves on to the bitmap.
            if (items == null) {
                MediaCatalogHelper.requestLoadMediaItem(mWorkContext, itemSet,
                    this, 2);
                imageView.setImageResource(R.drawable.folder);
            } else {
                // The folder's first loaded item supplies both the thumbnail and the date.
                mediaItem = items.get(0);
                String date = getFolderDateByItem(mediaItem);
                Bitmap bitmap = mWorkContext.mPhotoClusterBmpCache.get(mediaItem.getPath());
                if (bitmap == null) {
                    // Decoded at 200 by 188; onExtraAction hands the bitmap back unchanged.
                    MediaCatalogHelper.requestDecodeBitmap(mWorkContext, mediaItem, this, this, 200, 188);
                    imageView.setImageResource(R.drawable.folder);
                } else {
                    // Name and date are set only together with the thumbnail, so a cell shows the
                    // bare icon until both loads finish.
                    imageView.setImageBitmap(bitmap);
                    textview.setText(itemSet.getName());
                    textdate.setText(date);
                }
            }
        }
        return convertView;
    }

    @Override
    public void onLoadMediaItemFinished(MediaSet mediaSet, ArrayList<MediaItem> list, int count) {
        // Stores the list and posts a refresh to the UI thread, where the next getView finds the
        // list cached.
        mWorkContext.mPhotoClusterMediaItemCache.put(mediaSet.getPath(), list);
        Runnable action = new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        };
        mWorkContext.mActivity.runOnUiThread(action);
    }

    public void clear() {
        // mMediaSet is kept and only the count drops to 0, so the grid binds no cells until a new
        // cluster load sets the count.
        mTotalCount = 0;
        notifyDataSetChanged();
    }

    @Override
    public void onClusterLoadFinished(final MediaSet mediaSet, final int totalcount) {
        // Runs on the calling thread, before the set and count are installed.
        mMediaBaseView.showNoContent(totalcount);
        if (mediaSet != null) {
            // The listener is added to each set delivered here; removeContentListener detaches it
            // only from the set installed last.
            mediaSet.addContentListener(mContentListener);
        }
        Log.i("PhotoClusterAdapt", "mTotalCount=" + totalcount);
        // Item lists of the previous set are dropped, but decoded bitmaps stay cached by item
        // path.
        mWorkContext.mPhotoClusterMediaItemCache.clear();
        Runnable action = new Runnable() {
            public void run() {
                // set with the notice on the UI thread, so the grid never binds a count of
                // another set
                mMediaSet = mediaSet;
                mTotalCount = totalcount;
                notifyDataSetChanged();
            }
        };
        mWorkContext.mActivity.runOnUiThread(action);
    }

    @Override
    public Bitmap onExtraAction(Bitmap bitmap, final MediaItem mediaItem) {
        return bitmap;
    }

    @Override
    public void onDecodeComplete(int status, final Bitmap bitmap, final MediaItem mediaItem) {
        // Only results with status 101 are cached and shown; any other status leaves the folder
        // icon.
        if (status == 101) {
            mWorkContext.mPhotoClusterBmpCache.put(mediaItem.getPath(), bitmap);
            Runnable action = new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            };
            mWorkContext.mActivity.runOnUiThread(action);
        }
    }

    public void requestLoadMedia(int dev, int clustertype) {
        // Records the device so that content changes reload it; the result arrives in
        // onClusterLoadFinished.
        mCurrentDev = dev;
        synchronized (this) {
            MediaCatalogHelper.requestLoadMediaCluster(mWorkContext, dev, 1, this);
        }
    }

    public void removeContentListener() {
        if (mMediaSet != null) {
            mMediaSet.removeContentListener(mContentListener);
        }
    }
    /**
     * Formats the last-modified time of the item's parent directory as yyyy-MM-dd, using the
     * default time zone. Returns null when the path has no parent. File.lastModified gives 0 for a
     * missing directory, which formats as the first day of the epoch.
     */
    private String getFolderDateByItem(MediaItem bItem){
        String result=null;
        File fileItem=null;
        String fileItemPath=null;
        fileItemPath = bItem.getFilePath();
        fileItem = new File(fileItemPath);
        fileItem = fileItem.getParentFile();
        if(fileItem != null) {
            long lastModifiedTime = fileItem.lastModified();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = new Date(lastModifiedTime);
            result = dateFormat.format(date);
        }
        return result;
    }
}
