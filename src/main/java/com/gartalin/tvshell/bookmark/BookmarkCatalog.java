/*
 * Shows the browser's bookmarks or its history in a horizontal grid and lets the user switch
 * between the two, open an entry, or go into and back out of bookmark folders. Every load goes
 * through asyncLoadData, which cancels the previous BookmarkLoadReq, builds a new one from
 * mSourceId and mCurrentFolder, and queues it on the work thread. The request later passes its
 * rows to notifyLoadEnded on the UI thread, which refills the list the adapter shows. Two content
 * observers, registered only between onActivate and onDeactivate, reload the data when the
 * provider changes; while the activity is paused they only set mShouldReload instead. Folder
 * navigation keeps a stack of folder ids in mParentList, which onBackPressed pops.
 */
package com.gartalin.tvshell.bookmark;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.BrowserContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalAbsListView;

import com.gartalin.tvshell.BookmarkInfo;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.TVShellActivity;
import com.gartalin.tvshell.common.CommonCatalog;
import com.gartalin.tvshell.common.CommonGridView;
import com.gartalin.tvshell.common.WorkContext;
import com.gartalin.util.Log;

import java.util.ArrayList;

/**
 * 
 *  书签的UI类
 */
public class BookmarkCatalog extends CommonCatalog implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener,
        HorizontalAbsListView.OnScrollListener, BookmarkLoadReq.LoadEndedCallback{

    private WorkContext mWorkContext;
    private View mBookmarkSwitcher;
    private CommonGridView mBookmarkGridView;
    /**
     * Backing list shared with mBookmarkAdapter. It is refilled in place by notifyLoadEnded and
     * emptied by onDeactivate, never replaced, so the adapter always holds the same instance.
     */
    private ArrayList<BookmarkInfo> mBookmarkList;
    private BookmarkAdapter mBookmarkAdapter;

    /**
     * The request most recently created. asyncLoadData cancels it before replacing it, so an older
     * request that is still running drops its result.
     */
    private BookmarkLoadReq mBookmarkLoadReq;
    private BookmarksObserver mBookmarksObserver;
    private HistoryObserver mHistoryObserver;
    public static Uri CURRENT_URI = BrowserContract.Bookmarks.CONTENT_URI;
    private boolean mActivityPaused = false;
    /**
     * Starts true, so the first resume while activated reloads the data; notifyDatabaseChanged
     * sets it again when the shown source changes while paused.
     */
    private boolean mShouldReload = true;
    /**
     * True between onActivate and onDeactivate; a resume only reloads while this holds.
     */
    private boolean mOnActivated = false;

    // 1 = bookmarks, 0 = history
    private int mSourceId = 1;
    
    private static final String TAG = "BookmarkCatalog";
    
    /**
     * 文件夹相关数据
     */
    private int mCurrentFolder = 1;
    /**
     * Stack of folder ids to return to. enterBookmarksFolder pushes onto it and exitBookmarkFolder
     * pops from it; whether it is empty decides if Back is consumed.
     */
    private ArrayList<Integer> mParentList = new ArrayList<Integer>();

    /**
     * Builds the grid and the bookmark/history switcher once, registers this object as every
     * click, selection and scroll listener, and sizes the grid rows and spacing from resources.
     */
    public BookmarkCatalog(WorkContext context,
            int id, int titleId, int iconId) {
        super(context, id, titleId, iconId);
        this.mWorkContext = context;
        LayoutInflater inflater = LayoutInflater.from(mWorkContext.mContext);
        mBookmarkGridView = (CommonGridView) inflater.inflate(R.layout.bookmark_grid_view, null);
        mBookmarkSwitcher = inflater.inflate(R.layout.bookmark_device_swither, null);
        mBookmarkSwitcher.findViewById(R.id.device_bookmark).setOnClickListener(this);
        mBookmarkSwitcher.findViewById(R.id.device_history).setOnClickListener(this);
        mBookmarkList = new ArrayList<BookmarkInfo>();
        // The adapter gets mBookmarkList itself, so the changes made in notifyLoadEnded show once
        // notifyDataSetChanged runs.
        mBookmarkAdapter = new BookmarkAdapter(mWorkContext, mBookmarkList, false, false);
        mBookmarkGridView.setAdapter(mBookmarkAdapter);
        mBookmarkGridView.setOnItemClickListener(this);
        mBookmarkGridView.setOnItemLongClickListener(this);
        mBookmarkGridView.setOnItemSelectedListener(this);
        mBookmarkGridView.setOnScrollListener(this);

        int rowHeight = (int) mWorkContext.mContext.getResources().getDimension(
                R.dimen.bookmarks_row_height);
        mBookmarkGridView.setRowHeight(rowHeight);

        int bookMarkRowNum = mWorkContext.mContext.getResources()
                .getInteger(R.integer.bookmark_num_items);
        mBookmarkGridView.setNumRows(bookMarkRowNum);
        int hspace = (int) mWorkContext.mContext.getResources().getDimension(
                R.dimen.bookmarks_horizontal_space);
        int vspace = (int) mWorkContext.mContext.getResources().getDimension(
                R.dimen.bookmarks_vertical_space);
        mBookmarkGridView.setHorizontalSpacing(hspace);
        mBookmarkGridView.setVerticalSpacing(vspace);
        mBookmarkGridView.setStretchMode(GridView.NO_STRETCH);
        // An initial request exists so that asyncLoadData always has one to cancel. Only the fresh
        // requests built in asyncLoadData are queued.
        mBookmarkLoadReq = new BookmarkLoadReq(mWorkContext, mSourceId, this);
        mBookmarksObserver = new BookmarksObserver(mWorkContext.mHandler);
        mHistoryObserver = new HistoryObserver(mWorkContext.mHandler);
        // Observers are registered in onActivate and removed in onDeactivate; their onChange runs
        // on mWorkContext.mHandler.
    }

    /**
     * Back is consumed only inside a folder. With mParentList [1], folder 1 is listed again and
     * the stack becomes empty, so the next Back returns false.
     */
    @Override
    public boolean onBackPressed() {
        boolean ret = false;
        if (mParentList.size() > 0) {
            exitBookmarkFolder();
            ret = true;
        }
        return ret;
    }

    @Override
    public void onActivate() {
        // Observers come first, then the decode thread and the load for the current source and
        // folder. mSourceId keeps its value from the previous activation, and the switcher check
        // mark follows it.
        mOnActivated = true;
        mBookmarksObserver.registerContentObserver(mWorkContext.mContext);
        mHistoryObserver.registerContentObserver(mWorkContext.mContext);
        mBookmarkAdapter.startOrExitDecodeThread(true);
        asyncLoadData();
        setSelectedViewBySourceId(mSourceId);
    }

    @Override
    public void onAcitvityResume() {
        mActivityPaused = false;
        // Reloads after a change seen while paused, or on the first resume because of the initial
        // true flag. The flag is cleared first so the reload runs once.
        if (mShouldReload && mOnActivated) {
            mShouldReload = false;
            reloadBookmarksData(mSourceId);
        }
        
    }

    @Override
    public void onActivityPause() {
        mActivityPaused = true;
    }

    @Override
    public void onDeactivate() {
        // Undoes onActivate: observers removed, pending load cancelled, views, cache and list
        // emptied, and the folder state reset to folder 1 with an empty stack, so the next
        // activation starts from folder 1.
        mOnActivated = false;
        mBookmarksObserver.unregisterContentObserver(mWorkContext.mContext);
        mHistoryObserver.unregisterContentObserver(mWorkContext.mContext);
        mBookmarkGridView.clearFocus();
        try {
            mBookmarkGridView.removeAllViews();
        } catch (UnsupportedOperationException e) {
            // adapter views may not support removeAllViews
        }
        // Cancelling before the list is cleared keeps a load that is still running from delivering
        // rows into the emptied list.
        mBookmarkLoadReq.cancel();
        mBookmarkAdapter.clearCache();
        mBookmarkAdapter.clear();
        mBookmarkList.clear();
        mCurrentFolder = 1;
        mParentList.clear();
        mBookmarkAdapter.startOrExitDecodeThread(false);
    }

    @Override
    public View getView() {
        return mBookmarkGridView;
    }

    @Override
    public FrameLayout.LayoutParams getLayoutParams() {
        // Fills the parent, inset by the four catalog margins, which are read from resources on
        // every call.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int leftMagrin = (int) mWorkContext.mContext.getResources().getDimension(
                R.dimen.catalog_margin_left);
        int topMagrin = (int) mWorkContext.mContext.getResources().getDimension(
                R.dimen.catalog_margin_top);
        int rightMagrin = (int) mWorkContext.mContext.getResources().getDimension(
                R.dimen.catalog_margin_right);
        int bottomMagrin = (int) mWorkContext.mContext.getResources().getDimension(
                R.dimen.catalog_margin_bottom);
        lp.setMargins(leftMagrin, topMagrin, rightMagrin, bottomMagrin);
        return lp;
    }

    @Override
    public View getDeviceSwitcherView() {
        return mBookmarkSwitcher;
    }

    private void setSelectedViewBySourceId(int view_source_id){
        // Source 1 puts the check mark on the bookmark button; any other value puts it on the
        // history button.
        if (view_source_id == 1) {
            mBookmarkSwitcher.findViewById(R.id.btn_check_bookmark)
                    .setVisibility(View.VISIBLE);
            mBookmarkSwitcher.findViewById(R.id.btn_check_history)
                    .setVisibility(View.INVISIBLE);
        } else {
            mBookmarkSwitcher.findViewById(R.id.btn_check_bookmark)
                    .setVisibility(View.INVISIBLE);
            mBookmarkSwitcher.findViewById(R.id.btn_check_history)
                    .setVisibility(View.VISIBLE);
        }        
    }
    
    /**
     * Synchronized on the catalog, so two callers cannot cancel and replace mBookmarkLoadReq at
     * the same time.
     */
    private synchronized void asyncLoadData(){
        if (mBookmarkLoadReq != null) {
            mBookmarkLoadReq.cancel();
        }
        // A new request is built for each load, so the cancel above affects only the old one.
        mBookmarkLoadReq = new BookmarkLoadReq(mWorkContext, mSourceId, this);
        // Only bookmark loads need a URI, and they list both folders and bookmarks (exceptfolder
        // false). History requests query a fixed URI, so nothing is prepared for them.
        if (mSourceId == 1) {
            mBookmarkLoadReq.prepareLoaderForBookmarks(mCurrentFolder, false);
        }
        mWorkContext.mWorkThread.addReq(mBookmarkLoadReq);   
    }
    /**
     * 当选中的为书签的文件夹后，点击后调用进入下一层目录
     * @param item 文件夹item的数据结构
     */
    private void enterBookmarksFolder(BookmarkInfo item) {
        // Pushes the clicked folder's parent id as the place Back returns to, then lists the
        // folder by its row id. For example, folder row 7 with parent 1 pushes 1 and sets
        // mCurrentFolder to 7.
        mParentList.add(item.parent_id);
        mCurrentFolder = item.row_id;
        reloadBookmarksData(item.source_id);
    }

    /**
     *  当选中的为书签的文件夹后，点击后调用退出到上层目录
     */
    private void exitBookmarkFolder() {
        if (mParentList.size()>0) {
            // Pops the last pushed id into mCurrentFolder. For example, the stack [1, 7] becomes
            // [1] and folder 7 is listed, in the source currently shown.
            int last_index = mParentList.size() - 1;
            mCurrentFolder = mParentList.get(last_index);
            mParentList.remove(last_index);
            reloadBookmarksData(mSourceId);
        }
    }

    @Override
    public void onScroll(HorizontalAbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(HorizontalAbsListView view, int scrollState) {
        // Only scroll-state changes are forwarded to the adapter; onScroll does nothing.
        mBookmarkAdapter.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The loader turns a missing bookmark url into an empty string, so folders pass the null
        // check. A nonzero folder_id enters the folder, and any other row starts its browser
        // intent.
        BookmarkInfo item = (BookmarkInfo) parent.getAdapter().getItem(position);
        if (item.url == null) {
            Log.w(TAG, "url is null");
        } else {
            if (item.folder_id != 0) {
                enterBookmarksFolder(item);
            } else {
                ((TVShellActivity) mWorkContext.mActivity).startActivitySafety(item.intent);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        // Switching source reloads with mCurrentFolder and the folder stack as they are. The check
        // marks are refreshed after every click, even for an unknown id.
        switch (v.getId()) {
        case R.id.device_bookmark:
            reloadBookmarksData(1);
            break;
        case R.id.device_history:
            reloadBookmarksData(0);
            break;

        default:
            break;
        }
        setSelectedViewBySourceId(mSourceId);
    }
    /**
     * 设备类型或文件夹层级改变后重新加载数据
     */
    private void reloadBookmarksData(int sourceid){
        Log.i(TAG, "reloadBookmarksData sourceid = " + sourceid);
        // mSourceId must be set before asyncLoadData, because the new request reads it when it is
        // built.
        mSourceId = sourceid;
        asyncLoadData();
    }
    /**
     * 当书签和historybook的Content发生变化后，如果是当前源则重新加载数据
     */
    private void notifyDatabaseChanged(int sourceid){
        boolean isBookmark = (sourceid == 1);
        Log.i(TAG, "notifyDatabaseChanged isBookmark = " + isBookmark);
        // A change to the shown source reloads now, or when paused sets the flag for
        // onAcitvityResume; changes to the other source are ignored.
        if(!mActivityPaused && sourceid == mSourceId){
             mShouldReload = false;
             reloadBookmarksData(sourceid);
        }else if(mActivityPaused && sourceid == mSourceId){
            mShouldReload = true;
        }
    }
    
    /**
     * callback when load bookmark data thread load data from browser' provider end.
     */
    @Override
    public void notifyLoadEnded(ArrayList<BookmarkInfo> list) {
        // Runs on the UI thread, posted by BookmarkLoadReq. The adapter cache is cleared and the
        // shared list refilled in place, then notifyDataSetChanged redraws. The request's list is
        // emptied last, because its items are now held in mBookmarkList.
        synchronized(sLock) {
            mBookmarkAdapter.clearCache();
            mBookmarkList.clear();
            mBookmarkList.addAll(list);
            mBookmarkAdapter.notifyDataSetChanged();
            list.clear();
        }
    }
    /**
     * Static, so every BookmarkCatalog instance shares this one lock; in this file only
     * notifyLoadEnded takes it.
     */
    private static final Object sLock = new Object();
    /**
     * 书签供应者改变监听器
     */
    private class BookmarksObserver extends ContentObserver {
        public BookmarksObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            // Reports source 1; notifyDatabaseChanged ignores it unless bookmarks are the shown
            // source.
            notifyDatabaseChanged(1);
        }
        public void registerContentObserver(Context context){
            ContentResolver cr = context.getContentResolver();
            // Passing true also reports changes to URIs below the bookmarks URI, such as single
            // rows.
            cr.registerContentObserver(BrowserContract.Bookmarks.CONTENT_URI, true, this);
        }
        public void unregisterContentObserver(Context context){
            ContentResolver cr = context.getContentResolver();
            cr.unregisterContentObserver(this);
        }
    }
    /**
     * 历史书供应者改变监听器
     */
    private class HistoryObserver extends ContentObserver {
        public HistoryObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            // Reports source 0; it only has an effect while history is the shown source.
            notifyDatabaseChanged(0);
        }
        
        public void registerContentObserver(Context context){
            ContentResolver cr = context.getContentResolver();
            // Passing true also reports changes to URIs below the history URI.
            cr.registerContentObserver(BrowserContract.History.CONTENT_URI, true, this);
        }
        public void unregisterContentObserver(Context context){
            ContentResolver cr = context.getContentResolver();
            cr.unregisterContentObserver(this);
        }    
    }


}
