package com.ixmetec.utils;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Keeps the launcher badge count in its own preferences file, so signing out does not clear it,
 * and shows it on the launcher.
 */
public class Badger {

    private static final String SP_FILENAME = "BADGER";
    private static final String COUNT = "count";

    public static void setLauncherBadger(Context context, int count) {
        context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE).edit().putInt(COUNT, count).commit();
        ShortcutBadger.applyCount(context, count);
    }

    public static int getLauncherBadgerCount(Context context) {
        return context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE).getInt(COUNT, 0);
    }
}
