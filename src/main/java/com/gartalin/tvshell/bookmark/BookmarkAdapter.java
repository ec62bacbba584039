/*
 * Binds bookmark entries to thumbnail cells, using either a bookmark-page layout or a home-page
 * layout chosen at construction. For an entry with folder_id 0, getView first shows a resized
 * default thumbnail and queues a DecodeThumbnailReq on a low-priority WorkThread.
 * OnDecodeCompleted then stores the result in an LRU cache keyed by list position and posts
 * notifyDataSetChanged, so the next getView picks it up from the cache. No decodes are queued
 * while the scroll state is fling; onScrollStateChanged records the state it is given and
 * refreshes on reaching idle. clearCache and startOrExitDecodeThread let the owner drop cached
 * results and queued work, or restart or stop the decode thread.
 */
package com.gartalin.tvshell.bookmark;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalAbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartalin.tvshell.BookmarkInfo;
import com.gartalin.tvshell.HomeBookmarkView;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.common.WorkContext;
import com.gartalin.util.LruCache;
import com.gartalin.util.Match4Req;
import com.gartalin.util.WorkReq;
import com.gartalin.util.WorkThread;

import java.util.List;

public class BookmarkAdapter extends ArrayAdapter<BookmarkInfo> 
    implements DecodeThumbnailReq.OnDecodeCompletedListener  {
    private LayoutInflater mInflater;
    private WorkContext mWorkContext;
    /**
     * Capacity handed to the cache. Keys are positions, not bookmarks, so after the list changes a
     * cached bitmap would appear on whatever entry now sits at that position until clearCache
     * runs.
     */
    private final int BOOKMARK_CACHE_SIZE = 50;
    /**
     * Starts idle so the very first binds queue their decodes.
     */
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE; 
    private Bitmap mDefaultThumb;
    private WorkThread mDecodeThread = new WorkThread();    
    private LruCache<Integer, Bitmap> mBookmarkCache = new LruCache<Integer, Bitmap>(BOOKMARK_CACHE_SIZE);
    private boolean mBookmarkForHome = false;
    private boolean mMultiSelectable = false;
    /**
     * Final, and assigned exactly once by the branch in the constructor, so the size matches the
     * chosen layout.
     */
    private final int THUMBNAIL_WIDTH;
    private final int THUMBNAIL_HEIGHT;
    
    public BookmarkAdapter(WorkContext workContext, List<BookmarkInfo> objects, boolean bookmarkForHome, boolean isMultiSelectable) {
        super(workContext.mContext, 0, objects);
        mBookmarkForHome = bookmarkForHome;
        mMultiSelectable = isMultiSelectable;
        mWorkContext = workContext;
        mInflater = LayoutInflater.from(workContext.mContext);
        
        //init default thumbnail.
        if (!mBookmarkForHome) {
            THUMBNAIL_WIDTH = mWorkContext.mContext.getResources().getDimensionPixelSize(R.dimen.bookmark_thumbnail_width);
            THUMBNAIL_HEIGHT = mWorkContext.mContext.getResources().getDimensionPixelSize(R.dimen.bookmark_thumbnail_height);
        } else {
            THUMBNAIL_WIDTH = mWorkContext.mContext.getResources().getDimensionPixelSize(2131361834);
            THUMBNAIL_HEIGHT = mWorkContext.mContext.getResources().getDimensionPixelSize(2131361835);
        }
        Resources res = mWorkContext.mContext.getResources();
        Bitmap bookmark = ((BitmapDrawable)res.getDrawable(R.drawable.bookmark_default_thumb)).getBitmap(); 
        // Resized once here and reused for every pending cell; it is also passed into each
        // request.
        mDefaultThumb = DecodeThumbnailReq.resizeBitmap(mWorkContext.mContext, bookmark, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
        
        mDecodeThread.setPriority(Thread.MIN_PRIORITY);
        // Started in the constructor so requests can be queued from the first getView.
        mDecodeThread.start();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BookmarkInfo info = getItem(position);
        ViewHolder holder = null;
        
        if (convertView == null) {
            holder = new ViewHolder();
            if (!mBookmarkForHome) {
                convertView = mInflater.inflate(R.layout.bookmark_item, null);
                holder.imageView = (ImageView)convertView.findViewById(R.id.bookmark_image);
                holder.textView = (TextView)convertView.findViewById(R.id.bookmark_title);
            } else {
                convertView = mInflater.inflate(2130903047, null);
                holder.imageView = (ImageView)convertView.findViewById(2131689486);
                holder.textView = (TextView)convertView.findViewById(2131689487);
            }
            
            // The holder is stored in the tag so recycled views skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        //reset image.
        Bitmap bitmap = mBookmarkCache.get(position);
        if (bitmap == null) {
            // folder_id 0 marks an entry whose thumbnail has to be decoded; any other value is
            // shown with the folder icon.
            if (info.folder_id == 0) {
                bitmap = mDefaultThumb;                    
                // While flinging, only the default is shown. The switch to idle calls
                // notifyDataSetChanged, which re-enters this method and queues the decodes then.
                if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    final DecodeThumbnailReq req = new DecodeThumbnailReq(mWorkContext.mContext, info, position,THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, mDefaultThumb, this);
                    //skip if a request for this position is already queued.
                    WorkReq existingReq = mDecodeThread.getDuplicateWorkReq(new Match4Req() {                             
                        @Override
                        public boolean matchs(WorkReq r) {
                            DecodeThumbnailReq tmp = (DecodeThumbnailReq) r;
                            return tmp.mPosition == position;
                        }
                    });
                    if (null == existingReq) {
                        mDecodeThread.addReq(req);
                    }   
                }
            } else if (!mBookmarkForHome) {
                bitmap = getFolderIcon(mWorkContext.mContext);
                // Cached so the folder icon is loaded and resized only once per position, not on
                // every bind.
                mBookmarkCache.put(position, bitmap);
            }
        }
        
        holder.imageView.setImageBitmap(bitmap);
        holder.textView.setText(getItem(position).title);
        
        if (mBookmarkForHome) {
            // Home mode stores the shown bitmap on the entry; until the decode finishes, this is
            // the shared default thumbnail.
            info.icon = bitmap;
            ((HomeBookmarkView)convertView).changeMultiSelected(mMultiSelectable);            
            if (info.selected)
                ((HomeBookmarkView)convertView).setChecked(true);
            else
                ((HomeBookmarkView)convertView).setChecked(false);
        }
        
        return convertView;
    }
    
    /**
     * Drops every cached bitmap and cancels queued requests.
     */
    public synchronized void clearCache() {
        mBookmarkCache.clear();
        mDecodeThread.cancelReqsList();
    }
    
    //restart the decode thread when isStart is true, else stop it.
    public void startOrExitDecodeThread(boolean isStart) {
        if (mDecodeThread != null) {
            if (isStart) {
                // Restarting replaces the thread object, so requests still queued on the old
                // thread are not carried over to the new one.
                mDecodeThread.interrupt();
                mDecodeThread.exit();
                mDecodeThread = new WorkThread();
                mDecodeThread.setPriority(Thread.MIN_PRIORITY);
                mDecodeThread.start();
            } else {
                mDecodeThread.exit();
            }
        }
    }
    
    public void onScrollStateChanged(HorizontalAbsListView view, int scrollState) {
        // Any other state value leaves mScrollState unchanged.
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
            // Rebinding on idle lets the cells shown with default thumbnails during a fling queue
            // their decodes.
            notifyDataSetChanged();
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            break;
        }
    }

    private static final class ViewHolder {
        ImageView imageView;
        TextView textView;
    }
    
    private Bitmap getFolderIcon(Context context) {
        Bitmap folderIcon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.folder)).getBitmap();
        return DecodeThumbnailReq.resizeBitmap(context, folderIcon, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
    }

    @Override
    public void OnDecodeCompleted(Bitmap bitmap, int position) {
        // May be called from the decode thread, so the change notice is posted with runOnUiThread,
        // since adapter observers must be told on the UI thread.
        mBookmarkCache.put(position, bitmap);
        mWorkContext.mActivity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
}
