/*
 * Answers the media authority from an in-memory SQLite database (the helper has no file name), so
 * every row and scanner progress is lost when the process ends, unlike Android's media provider,
 * which keeps its database on disk.
 */
package com.gartalin.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's media provider (authority "media"), another app on the device; the
 * start and the tests register it. An in-memory SQLite store of image, video and audio rows per
 * volume (local, sdcard, udisk) and of each volume's media scanner progress:
 *   content://media/<volume>/images/media[/<_id>]  (likewise video/media and audio/media)
 *   content://media/<volume>/media_scanner          (volume, progress), one row per volume
 * Every change is notified on the URI it was made through.
 */
public class MediaProvider extends ContentProvider {

    private static final String FILES = "files";
    private static final String SCANNER = "media_scanner";
    private static final List<String> TYPES = Arrays.asList("images", "video", "audio");

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // one table for the three media types; "type" is images, video or audio
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " volume TEXT, type TEXT, _data TEXT, _display_name TEXT, title TEXT,"
                        + " artist TEXT, datetaken INTEGER, date_modified INTEGER,"
                        + " date_added INTEGER, width INTEGER, height INTEGER, _size INTEGER,"
                        + " duration INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                        + " color_major_index INTEGER, thumb_data BLOB)");
                db.execSQL("CREATE TABLE media_scanner (volume TEXT PRIMARY KEY, progress INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target t = new Target(uri, selection, selectionArgs);
        return mHelper.getReadableDatabase().query(t.table, projection, t.where, t.args, null,
                null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = new Target(uri, null, null);
        ContentValues v = new ContentValues(values);
        v.put("volume", t.volume);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (t.type == null) {
            // a volume's scanner row is replaced, not added
            db.insertWithOnConflict(SCANNER, null, v, SQLiteDatabase.CONFLICT_REPLACE);
            notifyChange(uri);
            return uri;
        }
        v.put("type", t.type);
        // like the device's store, name and folder come from the file path when not given
        String data = v.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            String name = file.getName();
            if (!v.containsKey("_display_name")) {
                v.put("_display_name", name);
            }
            if (!v.containsKey("title")) {
                int dot = name.lastIndexOf('.');
                v.put("title", dot > 0 ? name.substring(0, dot) : name);
            }
            File folder = file.getParentFile();
            if (folder != null) {
                if (!v.containsKey("bucket_id")) {
                    v.put("bucket_id", folder.getPath().toLowerCase(Locale.ROOT).hashCode());
                }
                if (!v.containsKey("bucket_display_name")) {
                    v.put("bucket_display_name", folder.getName());
                }
            }
        }
        Uri row = ContentUris.withAppendedId(uri, db.insert(FILES, null, v));
        notifyChange(row);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = new Target(uri, selection, selectionArgs);
        int count = mHelper.getWritableDatabase().update(t.table, values, t.where, t.args);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = new Target(uri, selection, selectionArgs);
        int count = mHelper.getWritableDatabase().delete(t.table, t.where, t.args);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, unlike Android's media provider, which returns a
        // MIME type for the media URIs it serves.
        return null;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * The table a URI names and the rows it covers, with the caller's selection added.
     */
    private static final class Target {
        final String table;
        final String volume;
        /** images, video or audio; null for the scanner table */
        final String type;
        final String where;
        final String[] args;

        Target(Uri uri, String selection, String[] selectionArgs) {
            List<String> segments = uri.getPathSegments();
            ArrayList<String> args = new ArrayList<String>();
            volume = segments.get(0);
            args.add(volume);
            String where = "volume=?";
            if (segments.size() == 2 && segments.get(1).equals(SCANNER)) {
                table = SCANNER;
                type = null;
            } else if ((segments.size() == 3 || segments.size() == 4)
                    && TYPES.contains(segments.get(1)) && segments.get(2).equals("media")) {
                table = FILES;
                type = segments.get(1);
                where += " AND type=?";
                args.add(type);
                if (segments.size() == 4) {
                    where += " AND _id=?";
                    args.add(segments.get(3));
                }
            } else {
                throw new IllegalArgumentException("unknown URI " + uri);
            }
            if (selection != null) {
                where += " AND (" + selection + ")";
                if (selectionArgs != null) {
                    args.addAll(Arrays.asList(selectionArgs));
                }
            }
            this.where = where;
            this.args = args.toArray(new String[args.size()]);
        }
    }
}
