/*
 * Caches one bitmap per component name. It loads the bitmap from the PackageManager on the first
 * request and drops all of a package's entries when removePackage is called. Both methods are
 * synchronized, so calls from different threads do not corrupt the map.
 */
package com.gartalin.tvshell;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Launcher icons by component, read from the PackageManager once and kept until their package
 * changes.
 */
public class IconCache {
    private final PackageManager mPackageManager;
    private final HashMap<ComponentName, Bitmap> mIcons = new HashMap<ComponentName, Bitmap>();

    public IconCache(Context context) {
        mPackageManager = context.getPackageManager();
    }

    public synchronized Bitmap getIcon(Intent intent) {
        ComponentName component = intent.getComponent();
        Bitmap icon = mIcons.get(component);
        if (icon == null) {
            Drawable drawable;
            try {
                drawable = mPackageManager.getActivityIcon(component);
            } catch (PackageManager.NameNotFoundException e) {
                // An activity that cannot be found falls back to the default icon, which is then
                // cached under that component.
                drawable = mPackageManager.getDefaultActivityIcon();
            }
            icon = toBitmap(drawable);
            // The bitmap stays cached until removePackage, so a reinstalled package shows its
            // fresh icon.
            mIcons.put(component, icon);
        }
        return icon;
    }

    synchronized void removePackage(String packageName) {
        // The iterator's remove is what lets entries be dropped while walking the key set without
        // a ConcurrentModificationException.
        Iterator<ComponentName> it = mIcons.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().getPackageName().equals(packageName)) {
                it.remove();
            }
        }
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap, not a copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1; clamping to 1 keeps createBitmap from
        // failing, so -1 by -1 becomes a 1x1 bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Bounds must be set before draw, or the drawable paints into an empty rectangle.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
