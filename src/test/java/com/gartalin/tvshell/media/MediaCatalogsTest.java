package com.gartalin.tvshell.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartalin.MusicPlayer.MusicUtils;
import com.gartalin.tvshell.Host;
import com.gartalin.tvshell.ICatalog;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.TVShellActivity;
import com.gartalin.tvshell.common.CommonGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The music and video catalogs as a user meets them in TVShellActivity: three songs and two
 * videos on local storage, one video on a mounted usb disk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class MediaCatalogsTest {
    private TVShellActivity mActivity;
    private ContentResolver mResolver;
    /**
     * Ids of song c and video y, from the ids of their inserted rows; the player and playlist
     * checks compare against them.
     */
    private long mSongC;
    private long mVideoY;

    @Before
    public void setUp() throws Exception {
        mActivity = Host.start();
        mResolver = mActivity.getContentResolver();
        // Songs are inserted out of name order, and their date_added values (b 100, a 300, c 200)
        // differ from the name order, so the two sorts give different lists.
        add("local", "audio", "/music/b.mp3", "artist", "Ann", "date_added", 100);
        add("local", "audio", "/music/a.mp3", "artist", "Bob", "date_added", 300,
                "thumb_data", Host.png(Color.RED));
        mSongC = add("local", "audio", "/music/c.mp3", "artist", "Cy", "date_added", 200);
        add("local", "video", "/movies/z.mp4", "width", 640, "height", 480, "_size", 1536,
                "duration", 125000, "datetaken", 2000);
        mVideoY = add("local", "video", "/movies/y.mp4", "width", 1280, "height", 720,
                "_size", 2500000, "duration", 3725000, "datetaken", 1000,
                "thumb_data", Host.png(Color.BLUE));
        add("udisk", "video", "/mnt/udisk/u.mp4", "width", 320, "height", 240, "_size", 100,
                "duration", 45000);
        // Without this mounted state the usb volume would count as absent, and its row would not
        // show when switching to usb.
        ShadowEnvironment.setExternalStorageState(new File("/mnt/udisk"),
                Environment.MEDIA_MOUNTED);
    }

    @Test
    public void musicListsSortsAndPlaysFromTheClickedSong() throws Exception {
        MusicCatalog music = (MusicCatalog) Host.showCatalog(mActivity, 4);
        CommonGridView grid = waitForItems(music, 3);
        assertEquals("a|b|c|", texts(grid, R.id.media_title));
        assertEquals("Bob|Ann|Cy|", texts(grid, R.id.media_artist));
        waitForPicture(grid, R.id.cover_image, Color.RED);
        // Song b has no thumb_data, so its cover must not show a's red; this checks that a cover
        // does not carry over to another cell.
        assertNotEquals(Color.RED, Host.centre(image(grid, 1, R.id.cover_image).getBackground()));

        menu(music, R.id.action_sort_by_date);
        // Sorted by date, songs go newest first: a (300), c (200), b (100). Position 1 is
        // therefore song c, which is why the player's current id must be mSongC.
        assertEquals("a|c|b|", texts(grid, R.id.media_title));
        click(grid, 1);
        assertTrue(MusicUtils.isPlaying());
        assertEquals(mSongC, MusicUtils.getCurrentAudioId());
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.gartalin.music.MusicMainActivity", started.getComponent().getClassName());
        // Only the clicked song's cell draws the play indicator.
        assertFalse(playing(grid, 0));
        assertTrue(playing(grid, 1));
    }

    @Test
    public void thePlayIndicatorFollowsThePlayer() throws Exception {
        CommonGridView grid = waitForItems(Host.showCatalog(mActivity, 4), 3);
        click(grid, 0);
        // tapping the song already playing does not open the player again
        shadowOf(mActivity).getNextStartedActivity();
        click(grid, 0);
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // The player's static fields are set directly, then the matching broadcast tells the
        // catalog to read them again. Position 2 moves the indicator to the third cell, and
        // sPlaying false clears it.
        Host.setStatic(MusicUtils.class, "sPosition", 2);
        send(new Intent("com.gartalin.music.metachanged"));
        assertFalse(playing(grid, 0));
        assertTrue(playing(grid, 2));
        Host.setStatic(MusicUtils.class, "sPlaying", false);
        send(new Intent("com.gartalin.music.playbackcomplete"));
        assertFalse(playing(grid, 2));
    }

    @Test
    public void videosListSortAndPlayWithThePlayList() throws Exception {
        VideoCatalog video = (VideoCatalog) Host.showCatalog(mActivity, 5);
        CommonGridView grid = waitForItems(video, 2);
        assertEquals("y.mp4|z.mp4|", texts(grid, R.id.video_name));
        // 2500000 bytes is about 2.38 MB and shows as 2.3MB; 1536 bytes is exactly 1.5 KB.
        assertEquals("1280x720    2.3MB|640x480    1.5KB|", texts(grid, R.id.video_detail));
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s, giving 01:02:05s; 125000 ms is 2 min 5 s, and
        // with no hours it gives 02:05s.
        assertEquals("Time :01:02:05s|Time :02:05s|", texts(grid, R.id.video_duration));
        waitForPicture(grid, R.id.video, Color.BLUE);
        // z.mp4 has no thumb_data, so its cell has no picture at all.
        assertNull(image(grid, 1, R.id.video).getDrawable());

        menu(video, R.id.action_sort_by_date);
        // Sorted by datetaken, newest first, z (2000) comes before y (1000). Clicking position 1
        // therefore plays y, and the extras carry the whole shown list with current index 1.
        assertEquals("z.mp4|y.mp4|", texts(grid, R.id.video_name));
        click(grid, 1);
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("video/*", started.getType());
        ArrayList<String> list =
                started.getStringArrayListExtra("android.intent.wmt_extra.video_list");
        assertEquals(2, list.size());
        assertEquals(started.getData().toString(), list.get(1));
        assertTrue(list.get(1).endsWith("/local/video/media/" + mVideoY));
        assertEquals(1, started.getIntExtra("android.intent.wmt_extra.video_current", -1));
    }

    @Test
    public void theSwitcherAndStorageBroadcastsChangeTheDevice() throws Exception {
        MusicCatalog music = (MusicCatalog) Host.showCatalog(mActivity, 4);
        CommonGridView songs = waitForItems(music, 3);
        VideoCatalog video = (VideoCatalog) Host.showCatalog(mActivity, 5);
        CommonGridView grid = waitForItems(video, 2);
        // udisk holds only u.mp4, so the video grid drops to one item.
        switcher(video, R.id.media_device_switcher_usb).performClick();
        waitForItems(video, 1);
        assertEquals("u.mp4|", texts(grid, R.id.video_name));
        assertTrue(switcher(video, R.id.media_device_switcher_usb_selected).isShown());

        // the device chosen is shared: music opens on the usb disk too, and ejecting it goes local
        Host.showCatalog(mActivity, 4);
        final View noContent = music.getView().findViewById(R.id.media_catalog_grid_no_content);
        waitForNoContent(noContent);
        // back on local storage its songs show again, in the order chosen meanwhile
        menu(music, R.id.action_sort_by_date);
        switcher(music, R.id.media_device_switcher_local).performClick();
        waitForItems(music, 3);
        assertEquals("a|c|b|", texts(songs, R.id.media_title));
        switcher(music, R.id.media_device_switcher_usb).performClick();
        waitForNoContent(noContent);
        File usb = new File("/mnt/udisk");
        // The mount state is set to unmounted before the eject broadcast, so that when the catalog
        // handles the eject it finds usb gone and falls back to local.
        ShadowEnvironment.setExternalStorageState(usb, Environment.MEDIA_UNMOUNTED);
        send(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(usb)));
        waitForItems(music, 3);
        assertFalse(noContent.isShown());
        assertTrue(switcher(music, R.id.media_device_switcher_local_selected).isShown());

        // an sd card that is not there shows no content
        switcher(music, R.id.media_device_switcher_sd).performClick();
        waitForNoContent(noContent);
        // With no sd content, both the laid-out cells and the adapter count reach zero.
        assertEquals(0, waitForItems(music, 0).getChildCount());
    }

    @Test
    public void theScanProgressOfTheShownDeviceShows() throws Exception {
        VideoCatalog video = (VideoCatalog) Host.showCatalog(mActivity, 5);
        // The scan progress label lives in the device switcher view, not in the grid.
        TextView progress = (TextView) switcher(video, R.id.vid_scan_progress_171);
        // Progress shows as a percentage only for the device on show: the udisk value 7 leaves the
        // local 42% in place, and 100 hides the label.
        scan("local", "42");
        assertTrue(progress.isShown());
        assertEquals("42%", progress.getText().toString());
        scan("udisk", "7");
        assertEquals("42%", progress.getText().toString());
        scan("local", "100");
        assertFalse(progress.isShown());

        // a scan running on a device is read from the store when switching to it
        ContentValues v = new ContentValues();
        v.put("progress", 30);
        // A progress row stored under the udisk volume's media_scanner URI is what the catalog
        // reads on switching, without any broadcast.
        mResolver.insert(Uri.parse("content://media/udisk/media_scanner"), v);
        switcher(video, R.id.media_device_switcher_usb).performClick();
        assertTrue(progress.isShown());
        assertEquals("30%", progress.getText().toString());
    }

    @Test
    public void theGridsFollowTheMediaStore() throws Exception {
        MusicCatalog music = (MusicCatalog) Host.showCatalog(mActivity, 4);
        CommonGridView grid = waitForItems(music, 3);
        // d.mp3 has no artist date or thumbnail, only a name that sorts after c.
        add("local", "audio", "/music/d.mp3", "artist", "Di");
        // After the store's change notice, the grid still holds the old count of 3 until the
        // queued work runs on the UI thread.
        assertLoadedListWaitsForTheUiThread(grid, 3);
        waitForItems(music, 4);
        assertEquals("a|b|c|d|", texts(grid, R.id.media_title));
        VideoCatalog video = (VideoCatalog) Host.showCatalog(mActivity, 5);
        waitForItems(video, 2);
        add("local", "video", "/movies/x.mp4");
        assertLoadedListWaitsForTheUiThread(((MediaBaseView) video.getView()).mGridView, 2);
        // x.mp4 sorts first by name, so the list grows at its start.
        assertEquals("x.mp4|y.mp4|z.mp4|", texts(waitForItems(video, 3), R.id.video_name));
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-port")
    public void theScanProgressHidesInPortrait() throws Exception {
        VideoCatalog video = (VideoCatalog) Host.showCatalog(mActivity, 5);
        scan("local", "42");
        // Even with a scan at 42%, the label stays hidden in portrait.
        assertFalse(switcher(video, R.id.vid_scan_progress_171).isShown());
    }

    /** The store's notice has queued a reload: the grid's count changes only on the UI thread. */
    private void assertLoadedListWaitsForTheUiThread(CommonGridView grid, int count)
            throws Exception {
        Host.idleThenWork(mActivity);
        assertEquals(count, grid.getAdapter().getCount());
    }

    /**
     * more holds key and value pairs, so an odd count would read past the end of the array. Byte
     * arrays are stored as blobs, and every other value as its toString text. The id returned is
     * parsed from the inserted row's URI.
     */
    private long add(String volume, String type, String data, Object... more) {
        ContentValues v = new ContentValues();
        v.put("_data", data);
        for (int i = 0; i < more.length; i += 2) {
            if (more[i + 1] instanceof byte[]) {
                v.put((String) more[i], (byte[]) more[i + 1]);
            } else {
                v.put((String) more[i], more[i + 1].toString());
            }
        }
        return ContentUris.parseId(mResolver.insert(
                Uri.parse("content://media/" + volume + "/" + type + "/media"), v));
    }

    /** Waits for the first item's picture: a song's cover, a video's thumbnail. */
    private static void waitForPicture(final CommonGridView grid, final int id, final int colour)
            throws Exception {
        Host.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                ImageView view = image(grid, 0, id);
                // A video's thumbnail is the image's drawable. A song's cover is the background,
                // because the drawable slot holds the play indicator (see playing).
                Drawable picture = id == R.id.video ? view.getDrawable() : view.getBackground();
                return Host.centre(picture) == colour;
            }
        });
    }

    private static CommonGridView waitForItems(ICatalog catalog, final int count) throws Exception {
        final CommonGridView grid = ((MediaBaseView) catalog.getView()).mGridView;
        Host.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both counts are checked, because the adapter can already hold the new list while
                // the grid has not yet laid out its cells.
                return grid.getChildCount() == count && grid.getAdapter().getCount() == count;
            }
        });
        return grid;
    }

    private static void waitForNoContent(final View noContent) throws Exception {
        Host.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return noContent.isShown();
            }
        });
    }

    private static String texts(CommonGridView grid, int id) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only laid-out cells are read, so the result follows what is on screen.
            sb.append(((TextView) grid.getChildAt(i).findViewById(id)).getText()).append('|');
        }
        return sb.toString();
    }

    private static ImageView image(CommonGridView grid, int i, int id) {
        return (ImageView) grid.getChildAt(i).findViewById(id);
    }

    /** The play indicator drawn over a song's cover. */
    private static boolean playing(CommonGridView grid, int i) {
        Drawable indicator = image(grid, i, R.id.cover_image).getDrawable();
        // A song counts as playing only when its indicator drawable holds a bitmap; a null
        // drawable means not playing.
        return indicator != null && ((BitmapDrawable) indicator).getBitmap() != null;
    }

    private static void click(CommonGridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position,
                grid.getAdapter().getItemId(position));
        Host.idle();
    }

    /** Opens the switcher's menu and picks an item, as the user does. */
    private static void menu(ICatalog catalog, int itemId) {
        switcher(catalog, R.id.media_device_switcher_menu).performClick();
        // The item is picked through the menu itself, so the catalog's own menu listener handles
        // it.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        Host.idle();
    }

    private static void scan(String volume, String progress) {
        // Volume and progress are both sent as strings; the catalog shows progress followed by a
        // percent sign, as in 42%.
        send(new Intent("com.gartalin.scanner.progress").putExtra("volume", volume)
                .putExtra("progress", progress));
    }

    private static View switcher(ICatalog catalog, int id) {
        return catalog.getDeviceSwitcherView().findViewById(id);
    }

    private static void send(Intent intent) {
        // The broadcast is delivered as the main looper runs, so idling here lets every receiver
        // act before the caller's assertions.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Host.idle();
    }
}
