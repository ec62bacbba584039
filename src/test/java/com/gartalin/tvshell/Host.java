/*
 * Prepares the Robolectric host for each launcher start and lets tests wait on the main looper and
 * the launcher's work thread. setUp clears the app's static singletons and registers the browser
 * and media content providers. It then calls useAsHttpProxy on a WeatherServer started once per
 * run and marks the network connected; start calls setUp and builds TVShellActivity. The idle
 * helpers run only what the main looper already holds, so anything a worker posts later needs
 * another idle.
 */
package com.gartalin.tvshell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.BrowserContract;
import android.view.View;
import android.view.ViewGroup;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.stubs.BrowserProvider;
import com.gartalin.stubs.MediaProvider;
import com.gartalin.stubs.WeatherServer;
import com.gartalin.tvshell.media.MediaBaseView;
import com.gartalin.tvshell.weather.service.WeatherHelper;
import com.gartalin.tvshell.weather.ui.WeatherController;
import com.gartalin.tvshell.weather.ui.WeatherSyncManager;
import com.gartalin.util.WorkReq;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host as the start sets it up (the stand-ins of stubs/ registered, a network), and waits for
 * the launcher's worker threads. Shared by the start and the tests.
 */
public final class Host {
    /**
     * Started on the first setUp and reused by every later one in the same JVM; only
     * useAsHttpProxy is called again each time.
     */
    private static WeatherServer sWeatherServer;

    private Host() {
    }

    /** Registers the stand-ins and the network that the device would have. */
    public static void setUp() throws Exception {
        // Singletons of the app outlive a test in Robolectric's sandbox; each test starts afresh.
        setStatic(WeatherController.class, "sInstance", null);
        setStatic(WeatherHelper.class, "sInstance", null);
        setStatic(WeatherSyncManager.class, "sRef", null);
        setStatic(MusicUtils.class, "sQueue", null);
        setStatic(MusicUtils.class, "sDev", -1);
        setStatic(MusicUtils.class, "sPlaying", false);
        // A public static, so it is reset by plain assignment rather than through setStatic.
        MediaBaseView.sCurrentBaseDevice = 0;
        Robolectric.setupContentProvider(BrowserProvider.class, BrowserContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        if (sWeatherServer == null) {
            sWeatherServer = WeatherServer.start();
        }
        sWeatherServer.useAsHttpProxy();
        setNetwork(true);
    }

    public static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // true gives an active Ethernet network; false leaves no active network at all, not a
        // disconnected one.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** Sets the host up and opens the launcher. */
    public static TVShellActivity start() throws Exception {
        setUp();
        TVShellActivity activity = Robolectric.setupActivity(TVShellActivity.class);
        // Runs what the activity's start callbacks posted to the main looper before the caller
        // looks at the views.
        idle();
        return activity;
    }

    /** Clicks the catalog bar's tab at index (0 home ... 6 settings) and returns the catalog. */
    public static ICatalog showCatalog(TVShellActivity activity, int index) {
        View tab = ((ViewGroup) activity.findViewById(R.id.catalog_bar)).getChildAt(index);
        tab.performClick();
        idle();
        return (ICatalog) tab.getTag();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while worker threads do their part. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Waits up to 10 s of wall time, polling every 10 ms. The condition is checked right after
        // each idle, so it is judged on the main-thread state after posted work ran.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper with the work thread held, then lets the work thread run what was
     * queued meanwhile and waits for it, with the main looper held.
     */
    public static void idleThenWork(TVShellActivity activity) throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The first Step blocks the work thread on go, so whatever idle() queues lands behind it
        // and cannot run while the main looper is still working.
        activity.mWorkContext.mWorkThread.addReq(new Step(go, new CountDownLatch(1)));
        idle();
        // The second Step queues after all of that. Releasing go lets the queue drain in order,
        // and done falls only when this Step runs last. The main looper is not idled while
        // waiting, so results the worker posts back wait for the next idle.
        activity.mWorkContext.mWorkThread.addReq(new Step(new CountDownLatch(0), done));
        go.countDown();
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("timed out waiting");
        }
    }

    /** A work request that waits for one latch, then counts another down. */
    private static final class Step implements WorkReq {
        private final CountDownLatch mWait;
        private final CountDownLatch mDone;

        Step(CountDownLatch wait, CountDownLatch done) {
            mWait = wait;
            mDone = done;
        }

        public void execute() {
            try {
                // A timeout just goes on, so a stuck wait ends in the outer await failing instead
                // of the work thread hanging.
                mWait.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // go on
            }
            mDone.countDown();
        }

        public void cancel() {
        }
    }

    /** The colour at the centre of a drawable drawn 100 x 100; 0 for none. */
    public static int centre(Drawable drawable) {
        // 0 is also fully transparent black, so a null drawable and one drawn clear read the same.
        if (drawable == null) {
            return 0;
        }
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 100, 100);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(50, 50);
    }

    /** A picture of one colour, as PNG bytes. */
    public static byte[] png(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static void setStatic(Class<?> type, String fieldName, Object value) throws Exception {
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        // getDeclaredField only sees fields declared on type itself. A primitive field such as
        // sDev takes a boxed value, so -1 is unboxed to int.
        field.set(null, value);
    }
}
