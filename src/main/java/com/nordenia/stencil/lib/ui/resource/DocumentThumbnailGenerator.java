/*
 * Thumbnail generator that hands ThumbnailItem data to the shared document bitmap helper, and keys
 * its cache entries by the item's text.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGenerator;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGeneratorUtils;

/**
 * Thumbnails of documents (ThumbnailItem data): the preview image on the document background.
 */
public class DocumentThumbnailGenerator implements ThumbnailGenerator {

	@Override
	public String getCacheKey(Object item) {
		// Items whose toString text is equal share one cache entry.
		return item.toString();
	}

	@Override
	public Bitmap getBitmap(Resources resources, Object data) {
		// Data of any class other than ThumbnailItem fails the cast with a ClassCastException.
		return ThumbnailGeneratorUtils.getDocumentBitmap(resources, (ThumbnailItem) data);
	}
}
