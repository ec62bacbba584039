/*
 * Runs one load of browser bookmarks or history on a worker thread and hands the rows to a
 * LoadEndedCallback on the UI thread. The source id given at construction picks the query: source
 * 1 reads the URI set by prepareLoaderForBookmarks, which must be called before execute, and any
 * other value reads recent history. Each row becomes a BookmarkInfo with an ACTION_VIEW intent
 * aimed at the stock browser activity. cancel sets a flag that is checked between rows, before
 * posting and again on the UI thread, so a cancel seen at any of these points drops the result.
 */
package com.gartalin.tvshell.bookmark;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BrowserContract;

import com.gartalin.tvshell.BookmarkInfo;
import com.gartalin.tvshell.common.WorkContext;
import com.gartalin.util.WorkReq;

import java.util.ArrayList;

public class BookmarkLoadReq implements WorkReq{
    
    /**
     * Columns are read by name in getBookmarksCursorData; folder and parent feed folder navigation
     * in the catalog.
     */
    private static final String[] BOOKMARKS_PROJECTION =
                            new String[]{ "_id", "title","url", "folder", "parent"};
    /**
     * History rows have no folder columns; folder_id is set to 0 instead.
     */
    private static final String[] HISTORY_PROJECTION = new String[] {
                        "_id",
                        "title",
                        "url"
                       };
    private WorkContext mWorkContext;
    private Uri mBookmarksUri;
    private int mSourceId;
    /**
     * Checked for each row, before posting and again on the UI thread; a cancelled run returns a
     * partial list that is never delivered.
     */
    private volatile boolean mCanceled = false;
    /**
     * Set by prepareLoaderForBookmarks. When true, rows without a url are dropped; when false,
     * they are kept as folders with an empty url.
     */
    private boolean mExceptFolder = false;

    private LoadEndedCallback mCallback;
    /**
     * Sets no URI; source 1 needs prepareLoaderForBookmarks before execute.
     */
    public BookmarkLoadReq(WorkContext context, int sourceid, LoadEndedCallback callback){
        mWorkContext = context;
        mSourceId = sourceid;
        mCallback = callback;
    }
    /**
     * cancel the load data request.
     */
    @Override
    public void cancel() {
        mCanceled = true;
    }
    /**
     * load data from providers
     */
    public void execute() {
        // Runs on whatever thread executes the request. The result is posted with runOnUiThread so
        // that the callback touches the views only on the UI thread.
        final ArrayList<BookmarkInfo> resultList;
        if (mSourceId == 1) {
            resultList = getBookmarksCursorData();
        }else {
            resultList = getHistoryCursorData();
        }
        if(!mCanceled && mCallback != null){
            mWorkContext.mActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // Checked again because cancel can arrive after posting but before this runs.
                    if (!mCanceled) {
                        mCallback.notifyLoadEnded(resultList);
                    }
                }});
        }
        // Cleared once execute finishes, so a later execute of this same object starts
        // uncancelled.
        mCanceled = false;
    }
    /**
     * set parameter of this req
     */
    public void prepareLoaderForBookmarks(int currentfolder, boolean exceptfolder) {
        mExceptFolder = exceptfolder;
        /*
         * When the exceptfolder is true, getting only bookmarks (not
         * folders). Otherwise getting both bookmarks and folders of the
         * current folder
         */
        if (!exceptfolder) {
            // Only folder listings check the id, and only negative values are rejected. For
            // example, folder 7 appends 7 to CONTENT_URI_DEFAULT_FOLDER, while -1 throws.
            if (currentfolder < 0) {
                throw new IllegalArgumentException(
                        "rootfolder or currentfolder must >= 0");
            }
            // getting both bookmarks and folders of the current folder
            mBookmarksUri = ContentUris.withAppendedId(
                    BrowserContract.Bookmarks.CONTENT_URI_DEFAULT_FOLDER,
                    currentfolder);
        } else {
            mBookmarksUri = BrowserContract.Bookmarks.CONTENT_URI;
        }
    }
    
    /**
     * read the database to get data
     */
    private ArrayList<BookmarkInfo> getBookmarksCursorData() {
        // Always returns a list. It is empty when the query yields no cursor or no rows; when an
        // exception occurs it is logged and the rows read so far are kept.
        ArrayList<BookmarkInfo> tmp_list = new ArrayList<BookmarkInfo>();
        Cursor cursor = null;
        try {
            cursor = mWorkContext.mContext.getContentResolver().query(
                    mBookmarksUri,
                    BOOKMARKS_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Returns the rows read so far; execute then skips delivery because the flag
                    // is set.
                    if (mCanceled) {
                        return tmp_list;
                    }
                    BookmarkInfo item = new BookmarkInfo();
                    String url = cursor.getString(
                            cursor.getColumnIndex("url"));
                    if (url == null) {
                        if (!mExceptFolder) {  // Folder
                            url = "";
                        } else {  // Neither folder nor a valid bookmark
                            // continue in a do-while jumps to the moveToNext condition, so this
                            // row is skipped without ending the loop.
                            continue;
                        }
                    }
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    if(title == null)  title = "";
                    item.title = title;
                    item.url = url;
                    item.row_id = cursor.getInt(cursor.getColumnIndex("_id"));
                    item.source_id = 1;
                    item.folder_id = cursor.getInt(cursor.getColumnIndex("folder"));
                    item.parent_id = cursor.getInt(cursor.getColumnIndex("parent"));
                    // A folder's empty url still produces an intent, but the catalog enters
                    // folders rather than launching them.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    item.intent = intent;
                    tmp_list.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tmp_list;
    }
    /**
     * read the database to get data
     */
    private ArrayList<BookmarkInfo> getHistoryCursorData() {
        ArrayList<BookmarkInfo> tmp_list = new ArrayList<BookmarkInfo>();
        Cursor cursor = null;
        try {
            // Newest first, sorted by the date column.
            cursor = mWorkContext.mContext.getContentResolver().query(BrowserContract.History.CONTENT_URI,
                    HISTORY_PROJECTION, null,null,
                    "date DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (mCanceled) { return tmp_list;}
                    // The size is checked before adding, so the loop stops once 51 items are
                    // collected. Rows with a null url are skipped and not counted.
                    if(tmp_list.size() > 50) break;
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    if(url == null) continue;
                    BookmarkInfo item = new BookmarkInfo();
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    if(title == null)  title = "";
                    item.title = title;
                    item.url = url;
                    item.row_id = cursor.getInt(cursor.getColumnIndex("_id"));
                    item.source_id = 0;
                    // folder_id 0 makes the catalog launch every history item rather than treat it
                    // as a folder.
                    item.folder_id = 0;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    item.intent = intent;
                    tmp_list.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tmp_list;
    }

    public interface LoadEndedCallback{
        public void notifyLoadEnded(ArrayList<BookmarkInfo> list);
    }
}
