/*
 * Extends the image request to video files. For a path that Utils.isVideo accepts, it returns the
 * cached thumbnail or grabs a frame with MediaMetadataRetriever. The frame is cropped and cached
 * through the inherited saveBitmapToCache under the same key and type. Other paths go to the
 * parent's image handling.
 */
package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.io.IOException;

public class ImageVideoCacheRequest extends ImageCacheRequest {

	public ImageVideoCacheRequest(ImageCacheService cacheService, ThumbnailItem pThumbnailItem) {
		this(cacheService, pThumbnailItem.imagePath);
	}

	public ImageVideoCacheRequest(ImageCacheService cacheService, String mLocalFilePath) {
		super(cacheService, mLocalFilePath);
	}

	@Override
	public Bitmap run(ThreadPool.JobContext jc) {
		Bitmap bitmap;
		if (Utils.isVideo(mLocalFilePath)) {
			bitmap = getCache(jc);
			if (bitmap == null) {
				if (jc.isCancelled())
					return null;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(mLocalFilePath);
					// The time is in microseconds, so this asks for the first sync frame at or
					// after 10 ms.
					bitmap = retriever.getFrameAtTime(10000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
				} catch (IllegalArgumentException ex) {
					// unreadable source: fall back to the default image below
				} catch (RuntimeException ex) {
					// unreadable source: fall back to the default image below
				} finally {
					// Released in finally so the retriever is freed even when setDataSource
					// throws.
					try {
						retriever.release();
					} catch (IOException | RuntimeException ex) {
						// Ignore failures while cleaning up.
					}
				}
				if (jc.isCancelled()) {
					return null;
				}
				if (bitmap != null) {
					bitmap = saveBitmapToCache(bitmap, false);
				} else {
					// A failed grab yields the default image, cropped but not cached, so the next
					// run tries the video again.
					bitmap = cacheService.getDefaultImage();
					bitmap = saveBitmapToCache(bitmap, true);
				}
			}
		} else {
			bitmap = super.run(jc);
		}
		return bitmap;
	}
}
