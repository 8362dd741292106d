/*
 * Counts the consecutively numbered spread files in a folder once, at construction. It decodes a
 * spread downsampled to at most the screen size, capped at 2048 by 1024. For CurlView it splits
 * each spread into a left and a right page bitmap of the requested size.
 */
package com.nordenia.stencil.lib.ui.catalogs.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.nordenia.stencil.lib.ui.gallery3d.utils.BitmapUtils;

import java.io.File;

/**
 * Spreads of an unpacked catalog folder (page_0.jpglf, page_1.jpglf...): each spread gives its
 * left and its right page.
 */
public class BitmapProviderLandscape implements CurlView.BitmapProvider {
	private final Resources res;
	private final File folder;
	private final int count;

	public BitmapProviderLandscape(Resources res, String folder) {
		this.res = res;
		this.folder = new File(folder);
		int pages = 0;
		// Counting stops at the first missing index. With page_0, page_1 and page_3 present, count
		// is 2 and page_3 is never shown.
		while (pageFile(pages).isFile())
			pages++;
		this.count = pages;
	}

	private File pageFile(int index) {
		return new File(folder, "page_" + index + ".jpglf");
	}

	@Override
	public int getBitmapCount() {
		return count;
	}

	@Override
	public Bitmap getBitmapAtIndex(int index) {
		DisplayMetrics metrics = res.getDisplayMetrics();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		String path = pageFile(index).getPath();
		// The first decode only fills outWidth and outHeight into options, so the sample size can
		// be computed without allocating the full image.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = BitmapUtils.calculateInSampleSize(options, Math.min(metrics.widthPixels, 2048),
				Math.min(metrics.heightPixels, 1024));
		// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, at the cost of alpha and colour
		// depth.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The two halves of spread index, each fitted into width x height.
	 */
	@Override
	public Bitmap[] getBitmap(int width, int height, int index) {
		Bitmap spread = getBitmapAtIndex(index);
		Bitmap[] result = new Bitmap[2];
		for (int side = 0; side < 2; side++) {
			Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			page.eraseColor(0xFF000000);
			if (spread != null) {
				int halfWidth = spread.getWidth() / 2;
				Rect src = new Rect(side * halfWidth, 0, (side + 1) * halfWidth, spread.getHeight());
				// Fits the half page by height, capped by the width. For a 2000x1000 spread (half
				// 1000) into 400x600: drawWidth = min(400, 1000*600/1000) = 400, drawHeight =
				// 400*1000/1000 = 400, top = 100.
				int drawWidth = Math.min(width, halfWidth * height / Math.max(1, spread.getHeight()));
				int drawHeight = drawWidth * spread.getHeight() / Math.max(1, halfWidth);
				// The left half is pushed right and the right half left, so the two pages meet at
				// the spine when drawn side by side.
				int left = side == 0 ? width - drawWidth : 0;
				int top = (height - drawHeight) / 2;
				new Canvas(page).drawBitmap(spread, src, new Rect(left, top, left + drawWidth, top + drawHeight), null);
			}
			result[side] = page;
		}
		// The decoded spread is only needed until both halves are copied, so it is recycled before
		// returning. A failed decode still yields two black pages.
		if (spread != null)
			spread.recycle();
		return result;
	}
}
