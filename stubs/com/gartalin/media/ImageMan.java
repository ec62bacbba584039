package com.gartalin.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Stand-in for the device's native image decoder (com.gartalin.media.ImageMan), which is not part
 * of this project. It decodes with BitmapFactory; the device decoder's option flags are ignored.
 * A size of 0 x 0 gives the picture at full size, any other size a bitmap of exactly that size.
 */
public final class ImageMan {

    private ImageMan() {
    }

    public static Bitmap loadMem(byte[] data, int off, int len, int w, int h, int flags) {
        return scale(BitmapFactory.decodeByteArray(data, off, len), w, h);
    }

    public static Bitmap loadFile(String path, int w, int h) {
        return loadFile(path, w, h, 0);
    }

    public static Bitmap loadFile(String path, int w, int h, int flags) {
        // Under Robolectric, BitmapFactory.decodeFile creates a file that is missing.
        if (!new File(path).isFile()) {
            return null;
        }
        return scale(BitmapFactory.decodeFile(path), w, h);
    }

    /** Null when decoding failed. */
    private static Bitmap scale(Bitmap bitmap, int w, int h) {
        if (bitmap == null || w <= 0 || h <= 0) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
