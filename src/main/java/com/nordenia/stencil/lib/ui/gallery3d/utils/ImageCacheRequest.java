/*
 * Produces a thumbnail bitmap for a local image file as a thread-pool job, reading the image cache
 * service first and decoding only on a miss. On a miss it tries the EXIF-embedded thumbnail, then
 * a decode of the file, then the service's default image. Decoded results are cropped and written
 * back under the path key with type 2, the same key getCache reads. A null or empty path maps to
 * the NULL_PATH key, for which run returns the cropped default image.
 */
package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.nordenia.stencil.lib.ui.gallery3d.BytesBufferPool;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.gallery3d.MediaItem;
import com.nordenia.stencil.lib.ui.gallery3d.Path;

public class ImageCacheRequest implements ThreadPool.Job<Bitmap> {
	public static final String NULL_PATH = "/NULL";
	protected final String mLocalFilePath;
	protected final Path mPath;
	protected final ImageCacheService cacheService;

	public ImageCacheRequest(ImageCacheService cacheService, String localFilePath) {
		if (localFilePath == null || localFilePath.length() == 0) {
			mLocalFilePath = NULL_PATH;
		} else
			mLocalFilePath = localFilePath;
		mPath = Path.fromString(mLocalFilePath);
		this.cacheService = cacheService;
	}

	public Bitmap run(ThreadPool.JobContext jc) {
		Bitmap bitmap;
		// Reference comparison: this is true only when the constructor stored the NULL_PATH
		// constant itself, which happens for a null or empty path.
		if(mLocalFilePath == NULL_PATH){
			bitmap = cacheService.getDefaultImage();
			bitmap = saveBitmapToCache(bitmap, true);
		}else{
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = getCache(jc);
			if (bitmap == null) {
				byte[] tumb = null;
				try {
					final ExifInterface exif = new ExifInterface(mLocalFilePath);
					if (exif != null){
						tumb = exif.getThumbnail();
					}
				} catch (final Throwable t) {
					// we'll try to parse this file ourselves.
				}
				// An EXIF thumbnail big enough for the target size is returned straight away,
				// without cropping and without being written to the cache.
				if (tumb != null) {
					bitmap = DecodeUtils.decodeIfBigEnough(jc, tumb, options, cacheService.getTargetSize());
					if (bitmap != null) {
						return bitmap;
					}
				}
				if (jc.isCancelled()){
					return null;
				}
				if (bitmap == null) {
					// Falls back to decoding the file itself at the service's target size.
					bitmap = DecodeUtils.decodeThumbnail(jc, mLocalFilePath, options, cacheService.getTargetSize(), 2);
				}
				if (jc.isCancelled()){
					return null;
				}
				if (bitmap != null) {
					bitmap = saveBitmapToCache(bitmap, false);
				}else{
					bitmap = cacheService.getDefaultImage();
					bitmap = saveBitmapToCache(bitmap, true);
				}
			} 
		}
		return bitmap;
	}

	/**
	 * Crops to 512x768 when SCREEN_HEIGHT exceeds 800, else to 256x384; a 1280-high screen gives
	 * 512x768. Passing true skips the cache write, so the default image is never stored under this
	 * path.
	 */
	protected Bitmap saveBitmapToCache(Bitmap bitmap, boolean image){
		Bitmap dest = ThumbnailUtils.extractThumbnail(bitmap, cacheService.SCREEN_HEIGHT > 800 ? 512 : 256,
				cacheService.SCREEN_HEIGHT > 800 ? 768 : 384);
		if(!image){
			byte[] array = BitmapUtils.compressToBytes(dest);
			cacheService.putImageData(mPath, 2, array);
		}
		return dest;
	}

	public Bitmap getCache() {
		return getCache(ThreadPool.JOB_CONTEXT_STUB);
	}


	Bitmap getCache(ThreadPool.JobContext jc) {
		// The pooled buffer is borrowed for the lookup and returned in finally, even on
		// cancellation or decode failure.
		BytesBufferPool.BytesBuffer buffer = MediaItem.getBytesBufferPool().get();
		try {
			boolean found = cacheService.getImageData(mPath, 2, buffer);
			if (jc.isCancelled()) return null;
			if(!found){
				return null;
			}
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDither = true;
			final Bitmap bitmap = MediaItem.getMicroThumbPool().decode(jc, buffer.data, buffer.offset, buffer.length, options);
			if (bitmap == null && !jc.isCancelled()) {
				Log.w("ImageCacheRequest", "decode cached failed ");
			}
			return bitmap;
		} finally {
			MediaItem.getBytesBufferPool().recycle(buffer);
		}
	}
}
