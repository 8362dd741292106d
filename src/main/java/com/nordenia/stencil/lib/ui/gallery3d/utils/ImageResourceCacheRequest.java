/*
 * Builds a thumbnail for a document or video resource entry as a thread-pool job and stores it in
 * the image cache service under a key derived from the entry. For a real image path, run
 * regenerates the thumbnail without checking the cache first. It encodes the thumbnail as PNG,
 * writes it under type 2 and returns the bitmap that getCache decodes back from those bytes.
 * Entries without an image path use the NULL_PATH key and get the service's default image
 * directly, which is never cached.
 */
package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.gallery3d.BytesBufferPool;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.gallery3d.MediaItem;
import com.nordenia.stencil.lib.ui.gallery3d.Path;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGeneratorUtils;

import java.io.ByteArrayOutputStream;

public class ImageResourceCacheRequest implements ThreadPool.Job<Bitmap> {
	private static final String NULL_PATH = "/NULL";

	private Path mPath;
	private String mLocalFilePath;
	private ThumbnailItem thumbnailItem;

	private final ImageCacheService cacheService;

	private Context context;

	public ImageResourceCacheRequest(Context context, ImageCacheService cacheService, ThumbnailItem pThumbnail) {
		this(context, cacheService, pThumbnail, "");
	}

	public ImageResourceCacheRequest(Context context, ImageCacheService cacheService, ResourceTreeItem item) {
		// Category entries get an empty suffix. Resource entries append their read state as "true"
		// or "false", so a change in read state produces a new cache key.
		this(context, cacheService,
				item.category != null ? new ThumbnailItem(item.category) : new ThumbnailItem(item.resource),
				item.category != null ? "" : Boolean.toString(item.resource.isReaded()));
	}

	/**
	 * Unlike the three-argument form, resource entries here get no read-state suffix, and
	 * hasPlayImage only reaches category thumbnails.
	 */
	public ImageResourceCacheRequest(Context context, ImageCacheService cacheService, ResourceTreeItem item,
			boolean hasPlayImage) {
		this(context, cacheService,
				item.category != null ? new ThumbnailItem(item.category, hasPlayImage)
						: new ThumbnailItem(item.resource), "");
	}

	public ImageResourceCacheRequest(Context context, ImageCacheService cacheService,
			ThumbnailItem pThumbnail, String append) {

		this.thumbnailItem = pThumbnail;
		// The key joins the image path, the suffix and the string forms of hasMultipleItems and
		// hasUnreadedItems. Entries that share an image but differ in these flags are therefore
		// cached separately.
		if (this.thumbnailItem.imagePath == null || this.thumbnailItem.imagePath.length() == 0) {
			mLocalFilePath = NULL_PATH;
		} else
			mLocalFilePath = this.thumbnailItem.imagePath + append + thumbnailItem.hasMultipleItems + this.thumbnailItem.hasUnreadedItems;

		mPath = Path.fromString(mLocalFilePath);
		this.cacheService = cacheService;
		this.context = context;
	}

	public Bitmap run(ThreadPool.JobContext jc) {

		Bitmap dest;
		if (mLocalFilePath == NULL_PATH) {
			dest = cacheService.getDefaultImage();
		} else {
			// Any type other than DOCUMENT is drawn as a video thumbnail.
			if (this.thumbnailItem.type == Type.DOCUMENT) {
				dest = ThumbnailGeneratorUtils.getDocumentBitmap(this.context.getResources(), this.thumbnailItem,
						true);
			} else {
				dest = ThumbnailGeneratorUtils.getVideoBitmap(this.context.getResources(), this.thumbnailItem, true);
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream(65536);
			dest.compress(Bitmap.CompressFormat.PNG, 50, stream);
			byte[] byte_arr = stream.toByteArray();

			if (jc.isCancelled())
				return null;
			if (dest != null) {
				// the full-size PNG is cached; the returned bitmap is decoded back from the cache
				cacheService.putImageData(mPath, 2, byte_arr);
				// The generated bitmap is recycled once its bytes are stored, so only the bitmap
				// decoded from the cache may be used after this point.
				dest.recycle();
				dest = getCache(jc);
			}

		}
		return dest;
	}

	public Bitmap getCache() {
		// Mirrors run's NULL_PATH branch, so callers get the default image without a cache lookup.
		if (mLocalFilePath == NULL_PATH) {
			return cacheService.getDefaultImage();
		}
		return getCache(ThreadPool.JOB_CONTEXT_STUB);
	}

	Bitmap getCache(ThreadPool.JobContext jc) {
		BytesBufferPool.BytesBuffer buffer = MediaItem.getBytesBufferPool().get();
		try {
			boolean found = cacheService.getImageData(mPath, 2, buffer);
			if (jc.isCancelled())
				return null;
			if (!found) {
				return null;
			}
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// Unlike ImageCacheRequest, there is no RGB_565 config here, so the cached PNG decodes
			// at full size with the decoder's default config.
			options.inSampleSize = 1;

			Bitmap bitmap = MediaItem.getMicroThumbPool().decode(jc, buffer.data, buffer.offset, buffer.length,
					options);
			if (bitmap == null && !jc.isCancelled()) {
				Log.w("ImageResourceRequest", "decode cached failed ");
			}
			return bitmap;
		} finally {
			MediaItem.getBytesBufferPool().recycle(buffer);
		}
	}
}
