/*
 * The contract between TVShellActivity and each launcher page: resources for its tab, the views to
 * place, and lifecycle hooks the activity calls only on the page it currently shows.
 */
package com.gartalin.tvshell;

import android.view.View;
import android.widget.FrameLayout;

/**
 * A page of the launcher. TVShellActivity shows one at a time: it deactivates the old one, places
 * the new one's view and switcher, then activates it, and hands it the activity's resume, pause and
 * back events.
 */
public interface ICatalog {

    public int getCatalogId();

    public void onActivate();

    public void onDeactivate();

    public View getView();

    /**
     * A drawable resource id, drawn above the tab's text.
     */
    public int getIcon();

    /**
     * A string resource id, used as the tab label.
     */
    public int getTitle();

    public void onActivityPause();

    public void onAcitvityResume();

    /**
     * The view shown above the catalog's own view, or null for none.
     */
    public View getDeviceSwitcherView();

    /**
     * True when the catalog consumed the back press.
     */
    public boolean onBackPressed();

    /**
     * Layout params for the catalog's view in the content area, or null to fill it.
     */
    public FrameLayout.LayoutParams getLayoutParams();
}
