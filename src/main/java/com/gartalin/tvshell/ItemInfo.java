/*
 * Base entry holding a title and a launch intent; the copy constructor copies references, so a
 * copy shares its Intent.
 */
package com.gartalin.tvshell;

import android.content.Intent;

/**
 * An app entry of the home grid or the app list. id is the entry's row in TVShellModel's store, -1
 * while it is not stored.
 */
public class ItemInfo {
    public long id = -1;
    public CharSequence title;
    public Intent intent;

    ItemInfo() {
    }

    ItemInfo(ItemInfo info) {
        id = info.id;
        title = info.title;
        intent = info.intent;
    }

    /**
     * True when both entries start the same component.
     */
    public boolean theSameAppInfo(ItemInfo info) {
        // Entries without an intent or without an explicit component never match, not even each
        // other.
        return info != null && intent != null && info.intent != null
                && intent.getComponent() != null
                && intent.getComponent().equals(info.intent.getComponent());
    }
}
