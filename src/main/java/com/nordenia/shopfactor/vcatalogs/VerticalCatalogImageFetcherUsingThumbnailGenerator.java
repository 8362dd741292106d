package com.nordenia.shopfactor.vcatalogs;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

/**
 * Image fetcher whose thumbnails come from VerticalCatalogThumbnailGenerator.
 */
public class VerticalCatalogImageFetcherUsingThumbnailGenerator extends ImageFetcherUsingThumbnailGenerator {

    private VerticalCatalogImageFetcherUsingThumbnailGenerator(Context context) {
        super(context, new VerticalCatalogThumbnailGenerator());
    }

    /** The fetcher keeps its bitmaps in memory only, so the manager and cache folder go unused. */
    public static VerticalCatalogImageFetcherUsingThumbnailGenerator createGenerator(Context context, FragmentManager fragmentManager, String cacheDir) {
        return new VerticalCatalogImageFetcherUsingThumbnailGenerator(context);
    }
}
