package com.gartalin.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BrowserContract;

/**
 * Stand-in for the browser app's bookmarks provider (authority com.android.browser); it is a
 * stand-in, registered by the start and the tests with Robolectric.setupContentProvider.
 * Tables: bookmarks (_id, title, url, folder, parent, thumbnail) where folder is 1 for a folder
 * and parent the containing folder's id, the top folder being row 1; history (_id, title, url,
 * date, thumbnail). URIs: bookmarks, bookmarks/<id>, bookmarks/folder/<id> (the rows whose parent
 * is <id>), history, history/<id>. Every change is notified on the URI it was made through.
 */
public class BrowserProvider extends ContentProvider {
    private static final int BOOKMARKS = 1;
    private static final int BOOKMARKS_ID = 2;
    private static final int BOOKMARKS_FOLDER = 3;
    private static final int HISTORY = 4;
    private static final int HISTORY_ID = 5;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(BrowserContract.AUTHORITY, "bookmarks", BOOKMARKS);
        sMatcher.addURI(BrowserContract.AUTHORITY, "bookmarks/#", BOOKMARKS_ID);
        sMatcher.addURI(BrowserContract.AUTHORITY, "bookmarks/folder/#", BOOKMARKS_FOLDER);
        sMatcher.addURI(BrowserContract.AUTHORITY, "history", HISTORY);
        sMatcher.addURI(BrowserContract.AUTHORITY, "history/#", HISTORY_ID);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "browser.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A bookmark with no parent given goes into the top folder.
            db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " url TEXT, folder INTEGER NOT NULL DEFAULT 0, parent INTEGER DEFAULT 1,"
                    + " thumbnail BLOB)");
            db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " url TEXT, date INTEGER, thumbnail BLOB)");
            ContentValues top = new ContentValues();
            top.put("_id", 1);
            top.put("title", "Bookmarks");
            top.put("folder", 1);
            top.putNull("parent");
            db.insert("bookmarks", null, top);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        return mHelper.getReadableDatabase().query(table(match), projection,
                where(match, selection), whereArgs(match, uri, selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match != BOOKMARKS && match != HISTORY) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = mHelper.getWritableDatabase().insert(table(match), null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = mHelper.getWritableDatabase().update(table(match), values,
                where(match, selection), whereArgs(match, uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = mHelper.getWritableDatabase().delete(table(match),
                where(match, selection), whereArgs(match, uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int match(Uri uri) {
        int match = sMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String table(int match) {
        return match >= HISTORY ? "history" : "bookmarks";
    }

    /** A row URI selects its _id, a folder URI the rows whose parent it names. */
    private static String where(int match, String selection) {
        if (match == BOOKMARKS_ID || match == HISTORY_ID) {
            return DatabaseUtils.concatenateWhere("_id=?", selection);
        }
        if (match == BOOKMARKS_FOLDER) {
            return DatabaseUtils.concatenateWhere("parent=?", selection);
        }
        return selection;
    }

    /** The id from the URI goes first, as the condition where adds comes first. */
    private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
        if (match == BOOKMARKS || match == HISTORY) {
            return selectionArgs;
        }
        String[] id = { uri.getLastPathSegment() };
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }
}
