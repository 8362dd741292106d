/*
 * Hands both per-item hooks of ImageResizer to a ThumbnailGenerator, so cache keys and bitmaps
 * come from it while caching, the loading image and pausing work as before.
 */
package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An image fetcher whose bitmaps come from a thumbnail generator.
 */
public class ImageFetcherUsingThumbnailGenerator extends ImageResizer {

	private final ThumbnailGenerator generator;

	public ImageFetcherUsingThumbnailGenerator(Context context, ThumbnailGenerator generator) {
		super(context);
		this.generator = generator;
	}

	@Override
	protected String getCacheKey(Object data) {
		return generator.getCacheKey(data);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		// Runs on the worker thread, and it ignores imageWidth and imageHeight.
		return generator.getBitmap(resources, data);
	}
}
