/*
 * Thumbnail generator for mixed lists that chooses the video helper or the document bitmap helper
 * from each ThumbnailItem's type.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGenerator;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGeneratorUtils;

/**
 * Thumbnails of mixed lists: each item as a video or a document by its type.
 */
public class DocumentVideoThumbnailGenerator implements ThumbnailGenerator {

	@Override
	public String getCacheKey(Object item) {
		// Items whose toString text is equal share one cache entry.
		return item.toString();
	}

	@Override
	public Bitmap getBitmap(Resources resources, Object data) {
		ThumbnailItem item = (ThumbnailItem) data;
		// Only Type.VIDEO takes the video path; every other type, null included, gets a document
		// thumbnail.
		if (item.getType() == Type.VIDEO)
			return ThumbnailGeneratorUtils.getVideoBitmap(resources, item);
		return ThumbnailGeneratorUtils.getDocumentBitmap(resources, item);
	}
}
