package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Asks for the thumbnail cache files of an earlier run to be dropped: the next ImageCacheService
 * made clears them once.
 */
public class CacheManager {
    private static final String PREFS = "gallery_cache";
    private static final String KEY_REMOVE_OLD_FILES = "removeOldFiles";

    private CacheManager() {}

    public static void setRemoveOldFilesFlag(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_REMOVE_OLD_FILES, true).commit();
    }

    /**
     * True once after the flag was set.
     */
    public static boolean takeRemoveOldFilesFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean flag = prefs.getBoolean(KEY_REMOVE_OLD_FILES, false);
        if (flag)
            prefs.edit().putBoolean(KEY_REMOVE_OLD_FILES, false).commit();
        return flag;
    }
}
