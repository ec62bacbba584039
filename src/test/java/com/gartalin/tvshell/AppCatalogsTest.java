/*
 * Drives the launcher through Robolectric with a shadow PackageManager. Each test installs three
 * packages with one launcher activity apiece and starts the activity through Host. The grids are
 * read back as the titles of their laid-out cells. Clicks and broadcasts go through helpers that
 * idle the main looper afterwards, so every assertion sees the state after the launcher has
 * handled the event. Calling Host.start again rebuilds the activity after Host has reset the app's
 * singletons, so whatever survives must have come from the launcher's store.
 */
package com.gartalin.tvshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The home and all-apps catalogs, the add dialog and the package broadcasts, with three apps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class AppCatalogsTest {
    /**
     * Shadow of the application's PackageManager; installs, updates and removals go through it
     * before the matching broadcast is sent.
     */
    private ShadowPackageManager mPm;

    @Before
    public void installApps() {
        mPm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        install("com.a", "Alpha");
        install("com.b", "Beta");
        install("com.c", "Gamma");
    }

    @Test
    public void allAppsListsTheLauncherAppsAndStartsTheClickedOne() throws Exception {
        TVShellActivity activity = Host.start();
        AdapterView<?> grid = (AdapterView<?>) Host.showCatalog(activity, 1).getView();
        // containsAll leaves room for other entries in catalog 1.
        assertTrue(titles(grid).containsAll(Arrays.asList("Alpha", "Beta", "Gamma")));
        View beta = cell(grid, "Beta");
        assertNotNull(((ImageView) beta.findViewById(R.id.app_icon)).getDrawable());
        assertFalse(ticked(grid, "Beta"));

        // The click should start com.b/com.b.Main, the component install built for Beta.
        click(grid, beta);
        assertEquals(component("com.b"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void theDialogAddsAndRemovesHomeAppsKeptInTheStore() throws Exception {
        TVShellActivity activity = Host.start();
        AdapterView<?> dialogGrid = openDialog(activity);
        // The empty-list view stays hidden because three apps are installed.
        assertFalse(dialogGrid.getRootView().findViewById(R.id.empty_applist).isShown());
        assertTrue(titles(dialogGrid).contains("Beta"));
        // Each click in the dialog ticks an app and puts it on home at once, without the dialog
        // being closed.
        click(dialogGrid, cell(dialogGrid, "Alpha"));
        click(dialogGrid, cell(dialogGrid, "Gamma"));
        assertTrue(ticked(dialogGrid, "Gamma"));
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles(home(activity)));

        // A fresh start must rebuild home from the store, and the dialog must tick exactly the
        // apps already there.
        activity = Host.start();
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles(home(activity)));
        dialogGrid = openDialog(activity);
        assertTrue(ticked(dialogGrid, "Alpha"));
        assertFalse(ticked(dialogGrid, "Beta"));
        // Clicking a ticked app unticks it and takes it off home.
        click(dialogGrid, cell(dialogGrid, "Alpha"));
        assertFalse(ticked(dialogGrid, "Alpha"));
        assertEquals(Arrays.asList("Gamma"), titles(home(activity)));

        activity = Host.start();
        AdapterView<?> home = home(activity);
        assertEquals(Arrays.asList("Gamma"), titles(home));
        click(home, cell(home, "Gamma"));
        assertEquals(component("com.c"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void packageBroadcastsReachBothGridsAndTheStore() throws Exception {
        TVShellActivity activity = Host.start();
        AdapterView<?> dialogGrid = openDialog(activity);
        // Alpha and Beta go on home so the later broadcasts have home cells to update and remove.
        click(dialogGrid, cell(dialogGrid, "Alpha"));
        click(dialogGrid, cell(dialogGrid, "Beta"));
        AdapterView<?> apps = (AdapterView<?>) Host.showCatalog(activity, 1).getView();

        // Beta is updated: a new label and a new icon on both grids.
        ActivityInfo beta = mPm.addActivityIfNotPresent(component("com.b"));
        beta.nonLocalizedLabel = "Beta 2";
        mPm.addOrUpdateActivity(beta);
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        mPm.addActivityIcon(component("com.b"), new BitmapDrawable(activity.getResources(), red));
        // PACKAGE_CHANGED alone must make both grids reload Beta's label and icon from the
        // PackageManager.
        send(Intent.ACTION_PACKAGE_CHANGED, "com.b", false);
        assertTrue(titles(apps).contains("Beta 2"));
        assertEquals(red, icon(cell(apps, "Beta 2")));
        AdapterView<?> home = home(activity);
        assertEquals(Arrays.asList("Alpha", "Beta 2"), titles(home));
        assertEquals(red, icon(cell(home, "Beta 2")));

        // Alpha is removed from both grids, the open dialog and the store; Delta is added.
        dialogGrid = openDialog(activity);
        // uninstall sends PACKAGE_REMOVED for Alpha, while Delta needs its own PACKAGE_ADDED; the
        // dialog opened just before must follow both.
        uninstall(component("com.a"));
        install("com.d", "Delta");
        send(Intent.ACTION_PACKAGE_ADDED, "com.d", false);
        assertEquals(Arrays.asList("Beta 2"), titles(home));
        assertFalse(titles(dialogGrid).contains("Alpha"));
        assertTrue(titles(dialogGrid).contains("Delta"));
        apps = (AdapterView<?>) Host.showCatalog(activity, 1).getView();
        assertFalse(titles(apps).contains("Alpha"));
        assertTrue(titles(apps).contains("Delta"));
        // A fresh start shows that the removal reached the store too.
        assertEquals(Arrays.asList("Beta 2"), titles(home(Host.start())));
    }

    @Test
    public void anUpdateKeepsHomeShortcutsAndARemovalTakesEveryOneOfThePackage() throws Exception {
        // A second launcher activity in com.a, so one package owns two home shortcuts.
        ComponentName second = new ComponentName("com.a", "com.a.Second");
        addLauncherActivity(second, "Alpha Two");
        TVShellActivity activity = Host.start();
        AdapterView<?> dialogGrid = openDialog(activity);
        click(dialogGrid, cell(dialogGrid, "Alpha"));
        click(dialogGrid, cell(dialogGrid, "Alpha Two"));
        click(dialogGrid, cell(dialogGrid, "Beta"));
        AdapterView<?> home = home(activity);

        // While an update replaces the package its activities stay installed.
        send(Intent.ACTION_PACKAGE_REMOVED, "com.a", true);
        assertEquals(Arrays.asList("Alpha", "Alpha Two", "Beta"), titles(home));

        // A real removal takes both com.a shortcuts, matched by package rather than by component.
        uninstall(component("com.a"), second);
        assertEquals(Arrays.asList("Beta"), titles(home));
    }

    /**
     * Each app is a bare PackageInfo plus one activity named by component(), e.g. com.b gives
     * com.b/com.b.Main.
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        mPm.installPackage(info);
        addLauncherActivity(component(pkg), label);
    }

    private void addLauncherActivity(ComponentName component, String label) {
        ActivityInfo activity = mPm.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        mPm.addOrUpdateActivity(activity);
        // Registers the MAIN/LAUNCHER filter so queries for launchable activities return this one.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        mPm.addIntentFilterForActivity(component, filter);
    }

    /** Removes the package of the activities and tells the launcher. */
    private void uninstall(ComponentName... activities) {
        // All the activities must share one package, taken from the first. Clearing each filter
        // drops it from launcher queries, then the broadcast goes out with replacing false.
        String pkg = activities[0].getPackageName();
        mPm.removePackage(pkg);
        for (ComponentName activity : activities) {
            mPm.clearIntentFilterForActivity(activity);
        }
        send(Intent.ACTION_PACKAGE_REMOVED, pkg, false);
    }

    private static ComponentName component(String pkg) {
        return new ComponentName(pkg, pkg + ".Main");
    }

    /**
     * The package name travels as a package: URI, e.g. package:com.b; idle then delivers the
     * broadcast to registered receivers.
     */
    private static void send(String action, String pkg, boolean replacing) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action,
                Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
        Host.idle();
    }

    private static AdapterView<?> home(TVShellActivity activity) {
        return (AdapterView<?>) Host.showCatalog(activity, 0).getView();
    }

    /** Clicks the home switcher's add button and returns the dialog's app grid. */
    private static AdapterView<?> openDialog(TVShellActivity activity) {
        // The add button sits on home's root view, so home is shown first; the dialog is taken as
        // the latest one shown.
        home(activity).getRootView().findViewById(R.id.home_switcher_sub_settings).performClick();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AdapterView<?>) dialog.findViewById(R.id.common_grid_view_app_all);
    }

    /**
     * Reads only the cells laid out as children, in on-screen order, so a cell scrolled out of
     * view would be missing.
     */
    private static List<String> titles(AdapterView<?> grid) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.app_title)).getText()
                    .toString());
        }
        return titles;
    }

    private static View cell(AdapterView<?> grid, String title) {
        // If no cell has the title, indexOf gives -1 and getChildAt returns null, so the caller
        // fails on use.
        return grid.getChildAt(titles(grid).indexOf(title));
    }

    private static boolean ticked(AdapterView<?> grid, String title) {
        // A tick is the app_check view being shown, which also needs all its parents visible.
        return cell(grid, title).findViewById(R.id.app_check).isShown();
    }

    private static Bitmap icon(View cell) {
        Drawable icon = ((ImageView) cell.findViewById(R.id.app_icon)).getDrawable();
        return ((BitmapDrawable) icon).getBitmap();
    }

    private static void click(AdapterView<?> grid, View cell) {
        // Position and id come from the grid itself, so the click reaches the item click listener
        // as a user tap would.
        int position = grid.getPositionForView(cell);
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        Host.idle();
    }
}
