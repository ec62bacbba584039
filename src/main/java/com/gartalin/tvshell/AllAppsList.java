/*
 * Mutable holder whose public list TVShellModel fills on load and edits in place when packages
 * change.
 */
package com.gartalin.tvshell;

import java.util.ArrayList;

/**
 * Every launcher activity installed, kept by TVShellModel.
 */
public class AllAppsList {
    public ArrayList<ApplicationInfo> data = new ArrayList<ApplicationInfo>();
}
