/*
 * Stores the screen's longer side in pixels in the static ImageCacheService.SCREEN_HEIGHT, which
 * the image cache reads.
 */
package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;

/**
 * Gallery set-up that depends on the screen.
 */
public class GalleryUtils {

    private GalleryUtils() {}

    public static void initialize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the larger side makes the value the same in either orientation: a 1080 by 1920
        // screen gives 1920 both ways.
        ImageCacheService.SCREEN_HEIGHT = Math.max(metrics.heightPixels, metrics.widthPixels);
    }
}
