/*
 * Backs a grid with the media items of one media set, which it looks up by path. loadMediaItem
 * fills the list from the shared per-path item cache in WorkContext, or requests an asynchronous
 * load whose result arrives in onLoadMediaItemFinished. Each cell's thumbnail comes from the
 * shared bitmap cache, or from a decode request whose result arrives in onDecodeComplete and
 * triggers a refresh. A content listener registered on the set drops the cached list and reloads
 * when the set changes. Changes to the list, the count and the refreshes are applied on the UI
 * thread.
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

import com.gartalin.data.ContentListener;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.data.Path;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.common.WorkContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhotoGridAdapter extends BaseAdapter implements MediaCatalogHelper.DecodeCompleteListener,
        MediaCatalogHelper.DecodeExtraActionListener, MediaCatalogHelper.MediaItemLoadListener {
    private WorkContext mWorkContext = null;
    private MediaSet mMediaSet = null;
    /**
     * Null until a load result or a cache hit arrives. It is the same list object stored in
     * mPhotoGridMediaItemCache, so sorting it in place also reorders the cached entry.
     */
    private ArrayList<MediaItem> mList;
    /**
     * Count reported to the grid. It is set from the load callback's totalNum or from the cached
     * list's size, and to 0 when a load yields null.
     */
    private int mTotalCount;
    private LayoutInflater mInflater;
    private MediaBaseView mMediaBaseView;
    private int mItemWidth;
    private int mItemHeight;

    public PhotoGridAdapter(WorkContext workcontext, Path path, MediaBaseView view) {
        mWorkContext = workcontext;
        mMediaSet = mWorkContext.mDataManager.getMediaSet(path.toString());
        mTotalCount = 0;
        mInflater = LayoutInflater.from(mWorkContext.mContext);
        mMediaBaseView = view;
        // Fixed cell size from dimension resources, applied to every cell that getView inflates.
        mItemWidth = (int) (mWorkContext.mResources.getDimension(R.dimen.photo_grid_item_width));
        mItemHeight = (int) (mWorkContext.mResources.getDimension(R.dimen.photo_grid_item_height));
    }

    @Override
    public int getCount() {
        return mTotalCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns null while no list has been loaded; PhotoGridView casts the result to MediaItem.
        MediaItem item = null;

        if (mList != null) {
            item = mList.get(position);
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the grid passes no recycled view; recycled cells keep the layout
        // params set here.
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.photo_grid_item, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(mItemWidth,
                                                                     mItemHeight));
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.photo_grid_item);

        if (mList != null) {
            MediaItem mediaItem = mList.get(position);
            // The thumbnail cache is keyed by item path. On a miss the placeholder is shown and a
            // decode is requested at 186 by 152. onDecodeComplete stores the bitmap and refreshes,
            // so the next getView for this position finds it in the cache.
            Bitmap bmp = mWorkContext.mPhotoGridBmpCache.get(mediaItem.getPath());
            if (bmp == null) {
                MediaCatalogHelper.requestDecodeBitmap(
                    mWorkContext, mediaItem, this, this, 186,
                    152);
                imageView.setImageResource(R.drawable.photo_folder_default);
            } else {
                imageView.setImageBitmap(bmp);
            }
        } else {
            imageView.setImageResource(R.drawable.photo_folder_default);
        }

        return convertView;
    }

    @Override
    public void onLoadMediaItemFinished(
            final MediaSet mediaSet, final ArrayList<MediaItem> list, final int totalNum) {
        // Runs on the UI thread. It caches the new list under the set's path, sorts it by name
        // (mode 0), takes the count from totalNum, and subscribes to the set's changes.
        Runnable mTask = new Runnable() {
            @Override
            public void run() {
                mList = list;
                mWorkContext.mPhotoGridMediaItemCache.put(mediaSet.getPath(), mList);
                if (mList != null) {
                    sortMediaItem(0);
                    mTotalCount = totalNum;
                    Log.d("PhotoGridAdapter", "onMediaItemLoadDone() "
                          + mediaSet.getPath().toString() + ",mTotalCount=" + mTotalCount);
                    mediaSet.addContentListener(mContentListener);
                } else {
                    mTotalCount = 0;
                }
                // showNoContent receives the final count, which is 0 for a null list, before the
                // grid refreshes.
                mMediaBaseView.showNoContent(mTotalCount);
                notifyDataSetChanged();
            }
        };

        // This callback may run off the main thread, so the list, its order and the count change
        // on the UI thread, with the refresh.
        mWorkContext.mActivity.runOnUiThread(mTask);
    }

    @Override
    public void onDecodeComplete(int message, Bitmap bitmap, MediaItem item) {
        // Only message 101 stores the bitmap and refreshes. Any other message leaves the cell
        // showing the placeholder.
        if (message == 101) {
            mWorkContext.mPhotoGridBmpCache.put(item.getPath(), bitmap);
            Runnable mNotifyDataSetChanged = new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            };
            // Need call notifyDataSetChanged in main thread
            mWorkContext.mActivity.runOnUiThread(mNotifyDataSetChanged);
        }
    }

    @Override
    public Bitmap onExtraAction(Bitmap orgainBitmap, MediaItem mediaItem) {
        // Returns the decoded bitmap unchanged, so the cache holds the plain decode.
        return orgainBitmap;
    }

    private ContentListener mContentListener = new ContentListener() {
            public void onContentDirty() {
                // Removing the cached list sends loadMediaItem down the asynchronous branch. The
                // fresh result then replaces the list through onLoadMediaItemFinished.
                mWorkContext.mPhotoGridMediaItemCache.remove(mMediaSet.getPath());
                loadMediaItem();
            }
        };

    /**
     * Returns true only on a cache hit, where the list and count are set at once. On a miss it
     * returns false whether or not the request was accepted; a rejected request only shows the
     * no-content state with the current count.
     */
    public boolean loadMediaItem() {
        boolean results = true;
        ArrayList<MediaItem> mGridViewList =
                mWorkContext.mPhotoGridMediaItemCache.get(mMediaSet.getPath());
        if (mGridViewList == null) {
            synchronized (this) {
                results = MediaCatalogHelper.requestLoadMediaItem(mWorkContext, mMediaSet, this, 1);
                if (results == false) {
                    mMediaBaseView.showNoContent(mTotalCount);
                }
                return false;
            }
        } else {
            mList = mGridViewList;
            if (mList != null) {
                mTotalCount = mList.size();
                // a new adapter over a cached list follows the set's changes too
                mMediaSet.addContentListener(mContentListener);
            }
            mMediaBaseView.showNoContent(mTotalCount);
        }
        return results;
    }

    /**
     * Mode 0 sorts by name, 1 by time and 2 by colour; any other mode keeps the order. Null or
     * empty lists return without a refresh. The sort is in place, so the cached list keeps the new
     * order.
     */
    public void sortMediaItem(final int sortMode) {
        if (mList == null) {
            Log.d("PhotoGridAdapter", "list == null return");
            return;
        }
        if (mList.size() > 0) {
            switch (sortMode) {
            case 0:
                MediaCatalogHelper.sortByName(mList);
                break;
            case 1:
                MediaCatalogHelper.sortByTime(mList);
                break;
            case 2:
                sortByColor(mList);
                break;
            default:
                break;
            }
            Runnable mSortTask = new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            };

            // Need call notifyDataSetChanged in main thread
            mWorkContext.mActivity.runOnUiThread(mSortTask);
        }
    }

    private void sortByColor(ArrayList<MediaItem> mediaList) {
        // Sorts by descending colour-major index, so an item with index 5 comes before one with
        // index 2. Equal indexes compare as 0, and Collections.sort is stable, so those items keep
        // their relative order.
        Collections.sort(mediaList, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem item1, MediaItem item2) {
                if (item1.getColorMajorIndex() < item2.getColorMajorIndex()) {
                    return 1;
                } else if (item1.getColorMajorIndex() > item2.getColorMajorIndex()) {
                    return -1;
                } else {
                    return 0;
                }
            }

        });
    }
}
