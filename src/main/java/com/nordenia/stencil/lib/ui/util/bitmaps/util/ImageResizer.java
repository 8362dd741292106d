/*
 * Loads bitmaps for image views off the main thread and keeps the results in a memory LRU cache.
 * loadImage tags the view with the item's cache key, then shows a cached hit at once or starts a
 * BitmapWorkerTask. The task waits while setPauseWork(true) holds, builds the bitmap through
 * processBitmap, and caches it. Back on the main thread it sets the bitmap only if the view still
 * carries the same key. Subclasses change getCacheKey and processBitmap to load other sources.
 */
package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps for image views in the background, scaled down to a target size, keeping the
 * results in a memory cache. While paused (a list flinging) the workers wait.
 */
public class ImageResizer {

	private static final int DEFAULT_SIZE = 256;

	private final LruCache<String, Bitmap> memoryCache;
	protected final Resources resources;
	protected int imageWidth = DEFAULT_SIZE;
	protected int imageHeight = DEFAULT_SIZE;
	private Bitmap loadingBitmap;
	private boolean pauseWork = false;
	private final Object pauseWorkLock = new Object();

	public ImageResizer(Context context) {
		resources = context.getResources();
		// The budget is one eighth of the maximum heap, in kilobytes: a 64 MB heap gives 65536 KB
		// / 8 = 8192 KB.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Entries are measured in kilobytes so they match the units of the budget;
				// otherwise each bitmap would count as one entry.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public void setLoadingImage(int resId) {
		loadingBitmap = BitmapFactory.decodeResource(resources, resId);
	}

	/**
	 * notifyAll wakes every worker waiting in doInBackground once pausing ends; they all wait on
	 * this same lock.
	 */
	public void setPauseWork(boolean pause) {
		synchronized (pauseWorkLock) {
			pauseWork = pause;
			if (!pauseWork)
				pauseWorkLock.notifyAll();
		}
	}

	/**
	 * Shows the cached bitmap of data at once, or the loading image while a worker makes it.
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (data == null)
			return;
		String key = getCacheKey(data);
		Bitmap cached = memoryCache.get(key);
		// The tag is set before any return, so a worker still running for this view's earlier key
		// fails the key check in onPostExecute and leaves the view alone.
		imageView.setTag(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		if (loadingBitmap != null)
			imageView.setImageBitmap(loadingBitmap);
		new BitmapWorkerTask(data, key, imageView).execute();
	}

	protected String getCacheKey(Object data) {
		return String.valueOf(data);
	}

	/**
	 * The bitmap for data: here data is a file path, decoded at the target size.
	 */
	protected Bitmap processBitmap(Object data) {
		return decodeSampledBitmapFromFile(String.valueOf(data), imageWidth, imageHeight);
	}

	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels; the second
		// decode then uses the sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Returns the largest power of two that keeps both sides at or above the request. For a
	 * 1000x800 image and a 256x256 request, 2 passes (500x400), 4 fails (200 < 256), so the result
	 * is 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0)
			return inSampleSize;
		while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth)
			inSampleSize *= 2;
		return inSampleSize;
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final Object data;
		private final String key;
		private final WeakReference<ImageView> imageViewReference;

		BitmapWorkerTask(Object data, String key, ImageView imageView) {
			this.data = data;
			this.key = key;
			this.imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (pauseWorkLock) {
				// A cancelled task stops waiting even while paused. An interrupt is swallowed and
				// the loop checks the flag again.
				while (pauseWork && !isCancelled()) {
					try {
						pauseWorkLock.wait();
					} catch (InterruptedException ignore) {
					}
				}
			}
			// Decoding happens outside the lock, so a long decode does not block setPauseWork.
			Bitmap bitmap = processBitmap(data);
			// A null result is not cached, so a later loadImage for the same key tries again.
			if (bitmap != null)
				memoryCache.put(key, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = imageViewReference.get();
			// The view may have been recycled for another item meanwhile.
			if (bitmap != null && imageView != null && key.equals(imageView.getTag()))
				imageView.setImageBitmap(bitmap);
		}
	}
}
