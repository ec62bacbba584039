/*
 * Tests the photo catalog (catalog 3) over real PNG files written to a temporary folder and
 * registered as images rows on the local and sdcard volumes. open must run first: it starts the
 * activity, inserts the photos, dates the folders and waits for the folder grid. Tests then open
 * cells, pick sort or refresh from the switcher's popup menu, click device switchers or send
 * storage broadcasts. Each wait compares the cells' title texts and the colour of pixel (1, 1) of
 * each cell's image against the expected list, so a cell is identified by the single colour its
 * file was filled with.
 */
package com.gartalin.tvshell.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gartalin.tvshell.Host;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.TVShellActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class PhotoCatalogTest {
    // picture colours, named after their files
    private static final int A = 0xff10a020, B = 0xffc01010, C = 0xff1020c0, X = 0xffc0c010,
            Y = 0xff10c0c0, T = 0xffc010c0;
    /**
     * The sd card's mount point; its storage state is set directly, and eject and mount broadcasts
     * carry its file URI.
     */
    private static final File SD = new File("/mnt/extsd");

    /**
     * Files live in real folders so that each row's _data path exists. The parent folder's name
     * becomes the folder title, and its modified time becomes the folder date.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TVShellActivity activity;
    private PhotoGridView view;

    /**
     * Opens Photos over local folders beach (b, a, c) and city (x, y; y has only a file date), and
     * sd folder trip (t); the sd card is mounted.
     */
    private void open() throws Exception {
        // The activity is started first because photo inserts through its content resolver.
        activity = Host.start();
        photo("local", "beach", "b.png", B, 3000L, 1);
        photo("local", "beach", "a.png", A, 1000L, 3);
        photo("local", "beach", "c.png", C, 2000L, 2);
        photo("local", "city", "x.png", X, 5000L, 0);
        photo("local", "city", "y.png", Y, null, 0);
        // The trip photo is on the sdcard volume, so it shows only when the sd device is chosen.
        photo("sdcard", "trip", "t.png", T, 1000L, 0);
        date("beach", 2021, 4, 2);
        date("city", 2022, 6, 9);
        ShadowEnvironment.setExternalStorageState(SD, Environment.MEDIA_MOUNTED);
        view = (PhotoGridView) Host.showCatalog(activity, 3).getView();
        waitFor(Arrays.asList("beach", "city"), B, X);
    }

    private void photo(String volume, String folder, String name, int colour, Long taken,
            int colourIndex) throws Exception {
        File file = new File(tmp.getRoot(), folder + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Host.png(colour));
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("datetaken", taken);
        // The time is in seconds, so it counts as 6000 ms when a photo has no datetaken, which
        // places y after x's 5000.
        values.put("date_modified", 6L); // seconds
        // The colour sort orders by this index from highest down: a 3, c 2, b 1 gives A, C, B.
        values.put("color_major_index", colourIndex);
        activity.getContentResolver().insert(
                Uri.parse("content://media/" + volume + "/images/media"), values);
    }

    private void date(String folder, int year, int month, int day) {
        // GregorianCalendar months start at 0, so month 4 is May, and beach shows 2021-05-02.
        new File(tmp.getRoot(), folder).setLastModified(
                new GregorianCalendar(year, month, day, 12, 0).getTimeInMillis());
    }

    /** Waits until the grid shows these folder titles (null for photos) and pictures. */
    private void waitFor(final List<String> titles, final Integer... colours) throws Exception {
        Host.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Titles are compared only when given. Inside a folder, photo cells have no folder
                // title to check.
                return (titles == null || titles.equals(texts(R.id.cluster_item_title)))
                        && Arrays.asList(colours).equals(colours());
            }
        });
    }

    private List<String> texts(int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < view.mGridView.getChildCount(); i++) {
            texts.add(((TextView) view.mGridView.getChildAt(i).findViewById(id)).getText()
                    .toString());
        }
        return texts;
    }

    private List<Integer> colours() {
        List<Integer> colours = new ArrayList<Integer>();
        for (int i = 0; i < view.mGridView.getChildCount(); i++) {
            // The picture is taken to be the cell's first child.
            ImageView image = (ImageView) ((ViewGroup) view.mGridView.getChildAt(i)).getChildAt(0);
            colours.add(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1));
        }
        return colours;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private void menu(int itemId) {
        click(R.id.media_device_switcher_menu);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's click listener is invoked directly with the found item, and the helper does
        // not idle afterwards; the waitFor that follows does that.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(
                menu.getMenu().findItem(itemId));
    }

    private void openCell(int position) {
        // The position is passed as the id too.
        view.mGridView.performItemClick(view.mGridView.getChildAt(position), position, position);
    }

    @Test
    public void photosShowsEachFolderWithItsFirstPictureNameAndDate() throws Exception {
        open();
        assertEquals(Arrays.asList("2021-05-02", "2022-07-09"), texts(R.id.cluster_item_date));
        // a cell recycled for a folder whose picture is still to come keeps none of its labels
        activity.mWorkContext.mPhotoClusterBmpCache.clear();
        View cell = view.mGridView.getAdapter().getView(1, view.mGridView.getChildAt(0),
                view.mGridView);
        assertEquals("", ((TextView) cell.findViewById(R.id.cluster_item_title)).getText().toString());
        assertEquals("", ((TextView) cell.findViewById(R.id.cluster_item_date)).getText().toString());
        // A folder list with content keeps the no-content notice gone.
        assertEquals(View.GONE, activity.findViewById(R.id.media_catalog_grid_no_content)
                .getVisibility());
    }

    @Test
    public void aFolderOpensToItsPhotosWhichSortViewAndGoBack() throws Exception {
        open();
        openCell(0);
        // Opened, a folder lists its photos by name (a, b, c). By time it goes newest first: b
        // 3000, c 2000, a 1000.
        waitFor(null, A, B, C);
        menu(R.id.sort_time);
        waitFor(null, B, C, A);
        menu(R.id.sort_color);
        waitFor(null, A, C, B);
        menu(R.id.sort_name);
        waitFor(null, A, B, C);

        openCell(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Viewing a photo passes its file URI, built from the temporary file path, with an image
        // MIME type.
        assertEquals(Uri.fromFile(new File(tmp.getRoot(), "beach/b.png")), intent.getData());
        assertEquals("image/*", intent.getType());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        waitFor(Arrays.asList("beach", "city"), B, X);
        // zoo is added to the store while the folders show, and shows only after the refresh menu
        // item.
        photo("local", "zoo", "z.png", T, 1000L, 0);
        menu(R.id.refresh);
        waitFor(Arrays.asList("beach", "city", "zoo"), B, X, T);
        activity.onBackPressed();
        assertTrue("Back on the folders leaves", activity.isFinishing());
    }

    @Test
    public void theSwitcherShowsTheChosenDeviceAndAnEjectFallsBackToLocal() throws Exception {
        open();
        click(R.id.media_device_switcher_sd);
        waitFor(Arrays.asList("trip"), T);

        // The sd card is marked removed before the eject, so the catalog finds it gone and goes
        // back to local.
        ShadowEnvironment.setExternalStorageState(SD, Environment.MEDIA_REMOVED);
        broadcast(Intent.ACTION_MEDIA_EJECT, "file:///mnt/extsd");
        waitFor(Arrays.asList("beach", "city"), B, X);
        assertEquals(View.VISIBLE, activity.findViewById(
                R.id.media_device_switcher_local_selected).getVisibility());

        // the usb disk is not mounted: nothing to show, and the next visit shows local
        click(R.id.media_device_switcher_usb);
        Host.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.media_catalog_grid_no_content).isShown();
            }
        });
        // Leaving Photos for catalog 0 and returning brings back local, since usb was never
        // mounted.
        Host.showCatalog(activity, 0);
        Host.showCatalog(activity, 3);
        waitFor(Arrays.asList("beach", "city"), B, X);
        assertEquals(View.VISIBLE, activity.findViewById(
                R.id.media_device_switcher_local_selected).getVisibility());
    }

    @Test
    public void storageBroadcastsActOnlyOnTheShownDevice() throws Exception {
        open();
        click(R.id.media_device_switcher_sd);
        waitFor(Arrays.asList("trip"), T);
        // With the sd card shown, an eject for usb and a mount for the sd card leave the sd
        // selection in place.
        broadcast(Intent.ACTION_MEDIA_EJECT, "file:///mnt/udisk");
        broadcast(Intent.ACTION_MEDIA_MOUNTED, "file:///mnt/extsd");
        assertEquals(View.VISIBLE, activity.findViewById(
                R.id.media_device_switcher_sd_selected).getVisibility());
    }

    @Test
    public void photoDatesAndChangesComeFromTheStore() throws Exception {
        open();
        openCell(1);
        waitFor(null, X, Y);
        // opened again, the folder comes from the cache and still follows the store
        activity.onBackPressed();
        waitFor(Arrays.asList("beach", "city"), B, X);
        openCell(1);
        waitFor(null, X, Y);
        // y has no date taken: its file date, 6 s, is newer than x's 5 s
        menu(R.id.sort_time);
        waitFor(null, Y, X);
        // a photo added to the open folder shows, in name order again
        photo("local", "city", "w.png", A, 7000L, 0);
        // the new list and its count reach the grid only on the UI thread
        Host.idleThenWork(activity);
        // Right after the insert's notice, the grid still counts x and y, before the UI thread
        // takes the new list.
        assertEquals(2, view.mGridView.getAdapter().getCount());
        // w sorts first by name, and the time sort chosen earlier no longer applies.
        waitFor(null, A, X, Y);
    }

    private void broadcast(String action, String uri) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse(uri)));
        Host.idle();
    }
}
