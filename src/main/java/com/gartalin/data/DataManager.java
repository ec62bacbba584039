/*
 * Creates and caches MediaSet objects by path string, and shares with them the content resolver
 * they query and a main-looper handler for change notices. getMediaSet is synchronized, so callers
 * on different threads get the same cached set for a path. The static helpers map a path's first
 * segment to a device number, which also indexes VOLUMES, and check whether that device's mount
 * point is mounted.
 */
package com.gartalin.data;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;

/**
 * Entry to the media data layer: hands out one MediaSet per path, read from the device's media
 * store, and tells which storage devices are mounted.
 */
public class DataManager {

    /** Mount points of the sd card (device 1) and the usb disk (device 2). */
    private static final String SD_MOUNT_POINT = "/mnt/extsd";
    private static final String USB_MOUNT_POINT = "/mnt/udisk";

    /** Media store volume of device 0 local, 1 sd card, 2 usb disk. */
    static final String[] VOLUMES = { "local", "sdcard", "udisk" };

    final ContentResolver mResolver;
    /** Content change notices reach the listeners on the main thread. */
    final Handler mHandler;
    /**
     * Never shrinks: a path creates its set once, and the set is kept for the manager's lifetime.
     */
    private final HashMap<String, MediaSet> mMediaSets = new HashMap<String, MediaSet>();

    public DataManager(Context context) {
        mResolver = context.getContentResolver();
        // The main looper makes ContentObservers built on this handler deliver onChange on the UI
        // thread, whichever thread registered them.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The set for a path such as "/local/image", "/sd/image/<folder id>", "/usb/video" or
     * "/local/audio/-1"; always the same object for the same path.
     */
    public synchronized MediaSet getMediaSet(String path) {
        MediaSet set = mMediaSets.get(path);
        if (set == null) {
            set = new MediaSet(this, new Path(path));
            mMediaSets.put(path, set);
        }
        return set;
    }

    /**
     * 1 when the device is mounted, else 0. Local storage is always mounted.
     */
    public static int getDeviceState(int dev) {
        String mountPoint;
        if (dev == 0) {
            return 1;
        } else if (dev == 1) {
            mountPoint = SD_MOUNT_POINT;
        } else if (dev == 2) {
            mountPoint = USB_MOUNT_POINT;
        } else {
            return 0;
        }
        // Asks the platform for the state of that directory; any state other than MEDIA_MOUNTED
        // counts as 0.
        String state = Environment.getExternalStorageState(new File(mountPoint));
        return Environment.MEDIA_MOUNTED.equals(state) ? 1 : 0;
    }

    /**
     * Device of a path by its first segment: "/sd/..." 1, "/usb/..." 2, otherwise 0 (local).
     */
    public static int getDeviceFromPath(Path path) {
        // split yields "" before the leading slash, so index 1 is the device: "/sd/image/7" gives
        // ["", "sd", "image", "7"] and device 1.
        String device = path.toString().split("/")[1];
        if (device.equals("sd")) {
            return 1;
        } else if (device.equals("usb")) {
            return 2;
        }
        return 0;
    }
}
