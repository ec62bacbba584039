package com.gartalin.tvshell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.BrowserContract;
import android.view.View;

import com.gartalin.stubs.BrowserProvider;
import com.gartalin.stubs.MediaProvider;
import com.gartalin.stubs.WeatherServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: opens TVShellActivity in Robolectric, its host, on a landscape TV screen, with the
 * stand-ins for the browser's bookmarks, the media store and the weather server, and writes what
 * the screen shows to target/tvshell.png. Run it with: mvn -q test -Dtest=TVShellStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class TVShellStart {

    /** Registers the stand-ins and the network that the host's device would have. */
    static void setUpHost() throws Exception {
        Robolectric.setupContentProvider(BrowserProvider.class, BrowserContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        WeatherServer.start().useAsHttpProxy();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    @Test
    public void start() throws Exception {
        setUpHost();
        TVShellActivity activity = Robolectric.setupActivity(TVShellActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/tvshell.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
