package com.nordenia.stencil.lib.ui.resource;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGenerator;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGeneratorUtils;

/**
 * Thumbnails of videos (ThumbnailItem data): a frame of the video on the video background.
 */
public class VideoThumbnailGenerator implements ThumbnailGenerator {

	@Override
	public String getCacheKey(Object item) {
		return item.toString();
	}

	@Override
	public Bitmap getBitmap(Resources resources, Object data) {
		return ThumbnailGeneratorUtils.getVideoBitmap(resources, (ThumbnailItem) data);
	}
}
