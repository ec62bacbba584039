/*
 * Robolectric tests, at a 1280 x 720 landscape configuration, of the settings catalog tiles, the
 * wallpaper chooser, the BackgroundDrawable layout and the header clock. Each test drives the UI
 * by clicking views, then reads the outcome through Robolectric shadows: the next started
 * activity, the latest alert dialog, or the "wallpaper" shared preferences. openChooser is shared
 * by two tests. It opens the same catalog page and clicks its third tile, which shows a dialog
 * instead of starting an activity. The wallpaper files under DIR are real files. The test that
 * renames them must put them back in its finally block, or later tests lose their wallpapers.
 */
package com.gartalin.tvshell.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartalin.media.ImageMan;
import com.gartalin.tvshell.Host;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.TVShellActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class SettingsAndClockTest {
    /**
     * Folder holding wallpaper1.png and wallpaper2.jpg, which the chooser lists. WeatherTest reads
     * its weather icons from the same path.
     */
    private static final String DIR = "/system/wmtapp/tvshell-res/";

    @Test
    public void eachTileShowsItsTitleAndStartsItsSettingsScreen() throws Exception {
        TVShellActivity activity = Host.start();
        GridView grid = (GridView) Host.showCatalog(activity, 6).getView();
        // Indexed by tile position. The null at index 2 is the wallpaper tile: openChooser shows
        // that clicking it starts no activity and opens a dialog.
        String[] screens = {"WifiSettings", "DisplaySettings", null, "DateTimeSettings",
                "ManageApplications", "SecuritySettings", "InputMethodAndLanguageSettings",
                "PrivacySettings", "DeviceInfoSettings"};
        assertEquals(9, grid.getChildCount());
        for (int i = 0; i < 9; i++) {
            View tile = grid.getChildAt(i);
            assertTrue(((ImageView) tile.findViewById(R.id.imageView)).getDrawable() != null);
            assertTrue(((TextView) tile.findViewById(R.id.textView)).getText().length() > 0);
            if (screens[i] != null) {
                // Position and id are both i. getNextStartedActivity consumes the start it
                // returns, so each pass checks only its own tile's start; for i = 0 that is
                // Settings$WifiSettingsActivity.
                grid.performItemClick(tile, i, i);
                assertEquals("com.android.settings.Settings$" + screens[i] + "Activity",
                        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void aChosenWallpaperBecomesTheBackgroundAndStays() throws Exception {
        // The activity is built here with its controller instead of through Host.start, because
        // the test needs the controller later to recreate the activity.
        Host.setUp();
        ActivityController<TVShellActivity> controller =
                Robolectric.buildActivity(TVShellActivity.class).setup();
        TVShellActivity activity = controller.get();
        AlertDialog dialog = openChooser(activity);
        assertEquals(activity.getString(R.string.wallpaper_dialog_title),
                shadowOf(dialog).getTitle().toString());
        final GridView list = (GridView) dialog.findViewById(R.id.bglist);
        assertEquals("the two wallpapers, not the weather icons", 2, list.getAdapter().getCount());
        // The tiles are not filled at once, so the loop runs until both cells are laid out and
        // hold decoded bitmaps, and only then clicks one.
        Host.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2
                        && ((ImageView) list.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                        && ((ImageView) list.getChildAt(1)).getDrawable() instanceof BitmapDrawable;
            }
        });
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The chosen path is read back from the preference, not assumed, so the check does not
        // depend on the order in which the chooser lists the files.
        String chosen = activity.getSharedPreferences("wallpaper", 0).getString("cur_wallpaper", null);
        // Sizes of 0 x 0 load the picture unscaled, so sameAs compares it pixel for pixel with the
        // bitmap the background holds.
        Bitmap picture = ImageMan.loadFile(chosen, 0, 0);
        assertTrue(((BackgroundDrawable) activity.findViewById(R.id.WholeBG).getBackground())
                .getBitmap().sameAs(picture));

        // recreate destroys the activity and builds a new one, which can show the same picture
        // only by reading the stored preference again.
        controller.recreate();
        assertTrue(((BackgroundDrawable) controller.get().findViewById(R.id.WholeBG).getBackground())
                .getBitmap().sameAs(picture));
    }

    @Test
    public void withoutWallpaperFilesTheChooserSaysSoAndTheStoredOneIsSkipped() throws Exception {
        File png = new File(DIR + "wallpaper1.png");
        File jpg = new File(DIR + "wallpaper2.jpg");
        File pngAside = new File(DIR + "aside1.png");
        File jpgAside = new File(DIR + "aside2.jpg");
        // Both files must move, or the chooser still has something to list.
        assertTrue(png.renameTo(pngAside) && jpg.renameTo(jpgAside));
        try {
            Host.setUp();
            // The stored path names a file that is now gone, so at start the background must stay
            // a plain ColorDrawable and not become a BackgroundDrawable.
            RuntimeEnvironment.getApplication().getSharedPreferences("wallpaper", 0).edit()
                    .putString("cur_wallpaper", png.getPath()).commit();
            TVShellActivity activity = Host.start();
            assertTrue(activity.findViewById(R.id.WholeBG).getBackground() instanceof ColorDrawable);
            AlertDialog dialog = openChooser(activity);
            assertEquals(View.GONE, dialog.findViewById(R.id.bglist).getVisibility());
            assertTrue(dialog.findViewById(R.id.nosdcard).isShown());
        } finally {
            // Restores the files even when an assertion fails, since the other tests need them.
            pngAside.renameTo(png);
            jpgAside.renameTo(jpg);
        }
    }

    @Test
    public void theWallpaperIsCentredAtTheTop() {
        // Row-major 3 x 2 picture whose two rows both read red, green, blue.
        Bitmap picture = Bitmap.createBitmap(new int[] {Color.RED, Color.GREEN, Color.BLUE,
                Color.RED, Color.GREEN, Color.BLUE}, 3, 2, Bitmap.Config.ARGB_8888);
        BackgroundDrawable drawable = new BackgroundDrawable(
                RuntimeEnvironment.getApplication().getResources(), picture);
        Bitmap wide = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 5, 3);
        drawable.draw(new Canvas(wide));
        // In a 5 x 3 box the 3-wide picture starts at (5 - 3) / 2 = 1. Column 0 stays transparent
        // (0), and column 1 holds the picture's first pixel, red. The picture keeps its own size:
        // it covers rows 0 and 1, so row 2 stays empty.
        assertEquals(0, wide.getPixel(0, 0));
        assertEquals(Color.RED, wide.getPixel(1, 0));
        assertEquals(0, wide.getPixel(1, 2));
        Bitmap narrow = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 1, 1);
        drawable.draw(new Canvas(narrow));
        // In a 1 x 1 box the offset is (1 - 3) / 2 = -1, so the only pixel shows column 1, green,
        // with one column cut from each side.
        assertEquals("both sides cropped", Color.GREEN, narrow.getPixel(0, 0));
    }

    @Test
    public void theClockShowsTheHostTimeInBothModesAndOpensTheDateSettings() throws Exception {
        TVShellActivity activity = Host.start();
        TextView time = (TextView) activity.findViewById(R.id.time);
        TextView amPm = (TextView) activity.findViewById(R.id.am_pm);
        // Each pair holds the TIME_12_24 setting and the pattern the shown time must match.
        String[][] modes = {{"24", "HH:mm"}, {"12", "h:mm a"}};
        for (String[] mode : modes) {
            Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24,
                    mode[0]);
            // The time is read before and after the broadcast, so a minute rolling over in between
            // still matches one of the two.
            String before = now(mode[1]);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            Host.idle();
            // The am_pm text counts only when that view is shown. In 24-hour mode it must be
            // hidden, or the extra text fails the comparison.
            String shown = time.getText() + (amPm.isShown() ? " " + amPm.getText() : "");
            assertTrue(shown, shown.equals(before) || shown.equals(now(mode[1])));
        }
        // taken out of the header and put back, it goes on following the time
        View clock = activity.findViewById(R.id.clock);
        ViewGroup header = (ViewGroup) clock.getParent();
        header.removeView(clock);
        header.addView(clock);
        // Clearing the text first makes the check below prove that the tick rewrote it after the
        // clock was re-attached.
        time.setText("");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Host.idle();
        assertTrue(time.getText().length() > 0);

        clock.performClick();
        assertEquals("com.android.settings.Settings$DateTimeSettingsActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String now(String pattern) {
        // Locale.US fixes the AM/PM strings that the 12-hour pattern is compared against.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private static AlertDialog openChooser(TVShellActivity activity) {
        GridView grid = (GridView) Host.showCatalog(activity, 6).getView();
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Host.idle();
        // The wallpaper tile must start no activity. This also leaves the started-activity queue
        // empty for later checks.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Dialogs are shown through the looper, hence the idle above before taking the latest one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
