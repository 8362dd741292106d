package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * Makes the thumbnail of one item for an image fetcher.
 */
public interface ThumbnailGenerator {

	/**
	 * Key under which the item's thumbnail is cached.
	 */
	String getCacheKey(Object item);

	Bitmap getBitmap(Resources resources, Object data);
}
