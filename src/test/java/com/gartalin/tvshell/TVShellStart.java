/*
 * Renders the started activity's whole window, decor included, into an ARGB bitmap the size of
 * that window and saves it as a PNG, so the screen can be checked by eye rather than by
 * assertions.
 */
package com.gartalin.tvshell;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: opens TVShellActivity in Robolectric, its host, on a landscape TV screen, with the
 * stand-ins for the browser's bookmarks, the media store and the weather server, and writes what
 * the screen shows to target/tvshell.png. Run it with: mvn -q test -Dtest=TVShellStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class TVShellStart {

    @Test
    public void start() throws Exception {
        TVShellActivity activity = Host.start();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/tvshell.png");
        // PNG is lossless, so the quality argument of 100 has no effect; the file holds exactly
        // the pixels drawn.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
