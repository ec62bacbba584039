/*
 * Drives the bookmarks catalog through the real content resolver. setUp writes rows to the
 * browser's bookmarks and history URIs after the activity is set up, then shows catalog 2. Tests
 * click cells, press back, switch source with the device_history and device_bookmark buttons, or
 * insert more rows. The shows and thumbnail helpers then poll until the grid settles, reading
 * titles from the adapter's BookmarkInfo items and colours from the centre pixel of each cell's
 * image. Every wait goes through Host so that loads finishing on other threads reach the grid
 * before checking.
 */
package com.gartalin.tvshell.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.BrowserContract;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartalin.tvshell.BookmarkInfo;
import com.gartalin.tvshell.Host;
import com.gartalin.tvshell.R;
import com.gartalin.tvshell.TVShellActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class BookmarkCatalogTest {
    /**
     * Kept so a test can pause and resume the same activity.
     */
    private ActivityController<TVShellActivity> mController;
    private TVShellActivity mActivity;
    private GridView mGrid;

    /** A folder holding two bookmarks, a bookmark with a PNG thumbnail, three
     *  history rows; then the bookmarks catalog shown. */
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        mController = Robolectric.buildActivity(TVShellActivity.class).setup();
        mActivity = mController.get();
        Host.idle();
        // The folder's id comes from the last path segment of its insert URI and becomes the
        // parent of the next two bookmarks; rows with parent 1 show at the top level.
        long folder = id(bookmark("News", null, 1, 1, null));
        bookmark("Inside A", "http://a.example/", 0, folder, null);
        bookmark("Inside B", "http://b.example/", 0, folder, null);
        bookmark("Shop", "http://shop.example/", 0, 1, Host.png(Color.RED));
        for (int i = 1; i <= 3; i++) {
            // Only Visit 3 gets a picture. With date 3000 it is the newest, so it is first in
            // history, where thumbnail(3, 0, BLUE) checks it.
            byte[] thumb = i == 3 ? Host.png(Color.BLUE) : null;
            history("Visit " + i, "http://v" + i + ".example/", i * 1000L, thumb);
        }
        mGrid = (GridView) Host.showCatalog(mActivity, 2).getView();
        shows("News", "Shop");
    }

    @Test
    public void topLevelShowsFoldersAndBookmarksWithTheirThumbnails() throws Exception {
        thumbnail(2, 1, Color.RED);
        assertEquals("News", ((TextView) mGrid.getChildAt(0).findViewById(R.id.bookmark_title))
                .getText().toString());
        // A folder cell shows the folder drawable, matched by comparing centre colours rather than
        // drawable identity.
        assertEquals(centre(R.drawable.folder), pixel(0));
    }

    @Test
    public void aFolderOpensAndBackGoesUpThenLeavesItToTheActivity() throws Exception {
        click(0);
        shows("Inside A", "Inside B");
        // Inside A was inserted without a thumbnail, so its cell shows the default thumbnail.
        thumbnail(2, 0, centre(R.drawable.bookmark_default_thumb));
        mActivity.onBackPressed();
        shows("News", "Shop");
        // The first back only climbs out of the folder; the second, at the top level, is left to
        // the activity, which finishes.
        assertFalse(mActivity.isFinishing());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void aClickOnABookmarkOpensItsUrlInTheBrowser() throws Exception {
        click(1);
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://shop.example/"), started.getData());
        // Only the component's class name is checked, so the URL is sent to that browser activity
        // with ACTION_VIEW.
        assertEquals("com.android.browser.BrowserActivity", started.getComponent().getClassName());
    }

    @Test
    public void historyListsNewestFirstAndBookmarksGoesBack() throws Exception {
        mActivity.findViewById(R.id.device_history).performClick();
        shows("Visit 3", "Visit 2", "Visit 1");
        thumbnail(3, 0, Color.BLUE);
        assertTrue(mActivity.findViewById(R.id.btn_check_history).isShown());
        mActivity.findViewById(R.id.device_bookmark).performClick();
        shows("News", "Shop");
        assertTrue(mActivity.findViewById(R.id.btn_check_bookmark).isShown());
    }

    @Test
    public void aProviderChangeReloadsTheShownSource() throws Exception {
        bookmark("New", "http://new.example/", 0, 1, null);
        shows("News", "Shop", "New");
    }

    @Test
    public void leftInAFolderItComesBackAtTheTopAndStillFollowsTheProvider() throws Exception {
        click(0);
        shows("Inside A", "Inside B");
        // Showing catalog 3 and then coming back resets the bookmarks catalog to the top level, so
        // one back press now finishes the activity.
        Host.showCatalog(mActivity, 3);
        Host.showCatalog(mActivity, 2);
        shows("News", "Shop");
        bookmark("New", "http://new.example/", 0, 1, null);
        shows("News", "Shop", "New");
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void aChangeWhilePausedReloadsOnResumeEvenAfterAChangeToTheOtherSource()
            throws Exception {
        // Both inserts land while the activity is paused. The later history change must not mask
        // the earlier bookmark change: on resume the bookmarks grid still reloads and shows New.
        mController.pause();
        bookmark("New", "http://new.example/", 0, 1, null);
        history("Visit 4", "http://v4.example/", 4000L, null);
        Host.idle();
        mController.resume();
        shows("News", "Shop", "New");
    }

    @Test
    public void historyKeepsTheNewest51RowsWithAUrl() throws Exception {
        // This row has no URL and is the newest, yet it is left out. Of the 53 rows with a URL,
        // the newest 51 are Extra 50 down to Extra 1 (dates 5050 to 5001), then Visit 3 at 3000,
        // so Visit 2 and Visit 1 drop off.
        history("No url", null, 99000L, null);
        for (int i = 1; i <= 50; i++) {
            history("Extra " + i, "http://e" + i + ".example/", 5000L + i, null);
        }
        mActivity.findViewById(R.id.device_history).performClick();
        Host.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                int n = mGrid.getAdapter().getCount();
                return n == 51 && title(0).equals("Extra 50") && title(50).equals("Visit 3");
            }
        });
    }

    private void click(int position) {
        // A null view is passed because the catalog's click handling needs only the position and
        // id.
        mGrid.performItemClick(null, position, mGrid.getAdapter().getItemId(position));
        Host.idle();
    }

    /** Waits until the grid lists exactly these titles. */
    private void shows(final String... titles) throws Exception {
        Host.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                StringBuilder shown = new StringBuilder();
                for (int i = 0; i < mGrid.getAdapter().getCount(); i++) {
                    shown.append(title(i)).append('|');
                }
                // Each title, including the last, is followed by a bar, so News and Shop compare
                // as "News|Shop|" and a missing or extra title fails the match.
                return shown.toString().equals(String.join("|", titles) + "|");
            }
        });
    }

    private String title(int position) {
        return ((BookmarkInfo) mGrid.getAdapter().getItem(position)).title;
    }

    private int centre(int drawable) {
        return Host.centre(mActivity.getResources().getDrawable(drawable));
    }

    /** Waits until the grid shows count items and the one at position has this centre colour. */
    private void thumbnail(final int count, final int position, final int colour) throws Exception {
        Host.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // getChildCount counts only laid-out cells, so this also waits for the grid to lay
                // out before its pixel is read.
                return mGrid.getChildCount() == count && pixel(position) == colour;
            }
        });
    }

    /** The centre colour of the thumbnail shown at a position. */
    private int pixel(int position) {
        return Host.centre(((ImageView) mGrid.getChildAt(position)
                .findViewById(R.id.bookmark_image)).getDrawable());
    }

    /**
     * folder 1 marks a folder row, and parent links a row to the folder holding it; url and thumb
     * may be null.
     */
    private static Uri bookmark(String title, String url, int folder, long parent, byte[] thumb) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("url", url);
        v.put("folder", folder);
        v.put("parent", parent);
        v.put("thumbnail", thumb);
        return insert(BrowserContract.Bookmarks.CONTENT_URI, v);
    }

    private static Uri history(String title, String url, long date, byte[] thumb) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("url", url);
        v.put("date", date);
        v.put("thumbnail", thumb);
        return insert(BrowserContract.History.CONTENT_URI, v);
    }

    private static Uri insert(Uri uri, ContentValues v) {
        return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v);
    }

    private static long id(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }
}
