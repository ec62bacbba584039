/*
 * Builds the launch intent for one launcher activity and can turn it into a home shortcut.
 */
package com.gartalin.tvshell;

import android.content.ComponentName;
import android.content.Intent;

/**
 * A launcher activity of an installed app. selected marks it as ticked in the add dialog.
 */
public class ApplicationInfo extends ItemInfo {
    public ComponentName componentName;
    public boolean selected;

    ApplicationInfo(ComponentName component, CharSequence label) {
        componentName = component;
        title = label;
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(component);
        // NEW_TASK lets the intent start from any context; RESET_TASK_IF_NEEDED returns an
        // existing task to its root state when it is brought forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    public ApplicationInfo(ApplicationInfo info) {
        super(info);
        componentName = info.componentName;
        selected = info.selected;
    }

    public ShortcutInfo makeShortcut() {
        ShortcutInfo shortcut = new ShortcutInfo();
        shortcut.title = title;
        // The shortcut shares this Intent object rather than a copy, so changing one changes the
        // other.
        shortcut.intent = intent;
        return shortcut;
    }
}
