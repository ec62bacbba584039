/*
 * Maps a path to a media store table, then on reload() queries that table into either a list of
 * folder sets or a list of items. A cluster ("/dev/image") groups image rows by bucket_id. It gets
 * each folder set through DataManager, so the same object is reused, then names it and reloads it
 * in turn. Reload builds new lists and swaps them into volatile fields, so readers on other
 * threads see the old or the new list whole, never a half-filled one. Listeners share one
 * ContentObserver, which is registered while at least one listener exists.
 */
package com.gartalin.data;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * A set of media on one device, read from the media store on reload(). "/dev/image" holds one
 * sub set per image folder ("/dev/image/<bucket id>"); the others are leaf sets of items.
 */
public class MediaSet {

    private final DataManager mDataManager;
    private final Path mPath;
    /** The store table of the set's type on the set's volume. */
    private final Uri mUri;
    private final boolean mIsImage;
    /** "/dev/image": sub sets only, no items of its own. */
    private final boolean mIsCluster;
    /** The folder of a folder set, else null. */
    private final String mBucketId;
    /**
     * A cluster's reload writes this for its folder sets, and any thread may read it, hence
     * volatile.
     */
    private volatile String mName;
    private volatile ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
    private volatile ArrayList<MediaSet> mSubSets = new ArrayList<MediaSet>();
    private final LinkedHashSet<ContentListener> mListeners = new LinkedHashSet<ContentListener>();
    private ContentObserver mObserver;

    MediaSet(DataManager dataManager, Path path) {
        mDataManager = dataManager;
        mPath = path;
        // "", device, type[, bucket id or -1]
        String[] segments = path.toString().split("/");
        // The device picks the volume name: "/usb/video" gives device 2 and volume "udisk".
        String volume = DataManager.VOLUMES[DataManager.getDeviceFromPath(path)];
        String type = segments[2];
        mName = type;
        if (type.equals("image")) {
            mUri = MediaStore.Images.Media.getContentUri(volume);
        } else if (type.equals("video")) {
            mUri = MediaStore.Video.Media.getContentUri(volume);
        } else if (type.equals("audio")) {
            mUri = MediaStore.Audio.Media.getContentUri(volume);
        } else {
            throw new IllegalArgumentException("unknown media set path " + path);
        }
        mIsImage = type.equals("image");
        // Only an image path with exactly three segments is a cluster; video and audio sets are
        // always leaf sets.
        mIsCluster = mIsImage && segments.length == 3;
        // For video or audio the fourth segment is ignored, so "/local/audio/-1" reads every audio
        // row.
        mBucketId = (mIsImage && segments.length > 3) ? segments[3] : null;
    }

    public Path getPath() {
        return mPath;
    }

    /** The folder name for a folder set, else the media type. */
    public String getName() {
        return mName;
    }

    public boolean isLeafAlbum() {
        return !mIsCluster;
    }

    /**
     * Reads the set again from the store; a cluster also reloads each of its folder sets.
     */
    public void reload() {
        if (mIsCluster) {
            // folder id -> folder name, in folder name order
            LinkedHashMap<String, String> buckets = new LinkedHashMap<String, String>();
            // There is one row per image, so a bucket id repeats; a repeated put keeps the key's
            // first position and only overwrites the name.
            Cursor c = mDataManager.mResolver.query(mUri,
                    new String[] { "bucket_id", "bucket_display_name" }, null, null,
                    "bucket_display_name, bucket_id");
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        // Rows without a bucket id belong to no folder and get no sub set.
                        if (!c.isNull(0)) {
                            buckets.put(c.getString(0), c.getString(1));
                        }
                    }
                } finally {
                    c.close();
                }
            }
            ArrayList<MediaSet> subSets = new ArrayList<MediaSet>();
            for (Map.Entry<String, String> bucket : buckets.entrySet()) {
                // Sets are cached per path, so a folder seen in an earlier reload yields the same
                // object and keeps its listeners.
                MediaSet set = mDataManager.getMediaSet(mPath + "/" + bucket.getKey());
                set.mName = bucket.getValue();
                // Nested reloads run on the caller's thread, one query per folder, so a cluster
                // reload costs 1 plus the folder count in queries.
                set.reload();
                subSets.add(set);
            }
            // Swapped in one write after every folder set is loaded.
            mSubSets = subSets;
        } else {
            String selection = null;
            String[] args = null;
            if (mBucketId != null) {
                selection = "bucket_id=?";
                args = new String[] { mBucketId };
            }
            ArrayList<MediaItem> items = new ArrayList<MediaItem>();
            // Ordered by ascending _id; callers that want another order sort the copy that
            // getMediaItem returns.
            Cursor c = mDataManager.mResolver.query(mUri, MediaItem.PROJECTION, selection, args, "_id");
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        // MediaItem copies the row at once, so closing the cursor afterwards is
                        // fine.
                        items.add(new MediaItem(mDataManager.mResolver, mPath, mUri, mIsImage, c));
                    }
                } finally {
                    c.close();
                }
            }
            mItems = items;
        }
    }

    public int getSubMediaSetCount() {
        // Zero for a leaf set or before the first cluster reload.
        return mSubSets.size();
    }

    public MediaSet getSubMediaSet(int index) {
        return mSubSets.get(index);
    }

    public int getMediaItemCount() {
        return mItems.size();
    }

    /**
     * Up to count items from start, as a new list the caller may sort.
     */
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        // Reads the volatile field once, so the size and the sublist come from the same list even
        // if reload swaps it meanwhile.
        ArrayList<MediaItem> items = mItems;
        // Both ends are clamped: with 10 items, start 8 and count 5 give 8..10; start 12 gives end
        // 10 and start min(12,10)=10, an empty list.
        int end = Math.min(items.size(), start + count);
        return new ArrayList<MediaItem>(items.subList(Math.min(start, end), end));
    }

    /**
     * Adding the same listener again has no effect. The set watches the store while it has
     * listeners; they are called on the main thread.
     */
    public void addContentListener(ContentListener listener) {
        synchronized (mListeners) {
            // The first listener registers the observer; notifyForDescendants true also reports
            // changes to single-row URIs under the table.
            if (mListeners.isEmpty()) {
                // The handler runs on the main looper, so onChange, and with it every listener,
                // runs on the UI thread.
                mObserver = new ContentObserver(mDataManager.mHandler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        notifyContentDirty();
                    }
                };
                mDataManager.mResolver.registerContentObserver(mUri, true, mObserver);
            }
            mListeners.add(listener);
        }
    }

    public void removeContentListener(ContentListener listener) {
        synchronized (mListeners) {
            // Only the removal of a registered listener can empty the set, so removing an unknown
            // listener never unregisters the observer.
            if (mListeners.remove(listener) && mListeners.isEmpty()) {
                mDataManager.mResolver.unregisterContentObserver(mObserver);
                mObserver = null;
            }
        }
    }

    private void notifyContentDirty() {
        ContentListener[] listeners;
        synchronized (mListeners) {
            // Copies under the lock and calls outside it, so a listener may add or remove
            // listeners without a ConcurrentModificationException or a deadlock.
            listeners = mListeners.toArray(new ContentListener[mListeners.size()]);
        }
        for (ContentListener listener : listeners) {
            listener.onContentDirty();
        }
    }
}
