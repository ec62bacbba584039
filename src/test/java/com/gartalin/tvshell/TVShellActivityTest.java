/*
 * Starts the launcher and checks the header and the catalog bar: seven tabs, home selected first,
 * and each tab's click showing exactly its catalog.
 */
package com.gartalin.tvshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class TVShellActivityTest {

    @Test
    public void showsTheHeaderAndEachCatalogInTurn() throws Exception {
        TVShellActivity activity = Host.start();
        assertTrue(((TextView) activity.findViewById(R.id.time)).getText().length() > 0);
        assertTrue(activity.findViewById(R.id.weather).isShown());

        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.catalog_bar);
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.catalog_content);
        assertEquals(7, bar.getChildCount());
        assertTrue("home is shown first", bar.getChildAt(0).isSelected());
        // Walks from settings back to home so every click changes the selected tab. Each step
        // checks that the catalog id equals the tab index, that the tab label is the catalog's
        // title, and that the content holds only that catalog's view, so the previous one was
        // taken out.
        for (int i = 6; i >= 0; i--) {
            ICatalog catalog = Host.showCatalog(activity, i);
            assertEquals(i, catalog.getCatalogId());
            assertEquals(activity.getString(catalog.getTitle()),
                    ((TextView) bar.getChildAt(i)).getText().toString());
            assertTrue(bar.getChildAt(i).isSelected());
            assertEquals(1, content.getChildCount());
            assertSame(catalog.getView(), content.getChildAt(0));
            assertTrue(catalog.getView().isShown());
        }
    }
}
