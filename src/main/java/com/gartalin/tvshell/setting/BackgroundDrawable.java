/*
 * Bitmap drawable that draws its bitmap at natural size, centred horizontally and pinned to the
 * top of its bounds, instead of scaling it to fill them.
 */
package com.gartalin.tvshell.setting;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

public class BackgroundDrawable extends BitmapDrawable {

    public BackgroundDrawable(Resources res, Bitmap bitmap) {
	super(res, bitmap);
    }

    @Override
    public void draw(Canvas canvas) {

	final Bitmap bitmap = getBitmap();

	final Rect dst = getBounds();

	// centre horizontally, align to the top
	int left = (dst.width() - bitmap.getWidth()) / 2;
	int top = 0;
	Log.d("BackgroundDrawable", "left = "+ left +" top = "+ top);

	// Example: 1920-wide bounds and a 1280-wide bitmap give left = 320.
	canvas.drawBitmap(bitmap, left, top, null);
    }
}
