/*
 * Supplies two-page spreads for a page-curl view from numbered JPEG entries in a zip archive. The
 * constructor collects the entry names that match the page pattern, and their number sets how many
 * spreads exist. getBitmap builds both pages of a spread through internalGetBitmap. That method
 * loads each page by its number through getBitmapAtIndex, scales it into a black frame and pins it
 * to the frame's left or right edge.
 */
package com.nordenia.stencil.lib.ui.catalogs.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import com.nordenia.stencil.lib.ui.gallery3d.utils.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapProviderLandscapeZip implements CurlView.BitmapProvider {
	private final ZipFile file;
	protected final String[] imagesPaths;
	private static final Logger LOG = LoggerFactory.getLogger(BitmapProviderLandscapeZip.class);
	/**
	 * Applied with matches(), so the whole entry name must fit, e.g. "12.jpg"; names inside
	 * folders never match.
	 */
	private Pattern validFile = Pattern.compile("\\d+.jpg");
	private Resources res;
	private boolean scale;

	public BitmapProviderLandscapeZip(Resources res, ZipFile zip, boolean scale) {
		this.res = res;
		file = zip;
		this.scale = scale;
		List<String> images = new ArrayList<>();
		LOG.debug("Zip entries of {}", zip.getName());
		for (ZipEntry entry : Collections.list(zip.entries())) {
			String name = entry.getName();
			if (validFile.matcher(name).matches()) {
				images.add(name);
			}
		}
		imagesPaths = images.toArray(new String[images.size()]);
	}

	@Override
	public Bitmap[] getBitmap(int width, int height, int index) {
		Bitmap[] result = new Bitmap[2];
		// Spread index 3 yields 6.jpg as the front (left) page and 7.jpg as the back (right) page.
		result[0] = internalGetBitmap(width, height, index * 2, true);
		result[1] = internalGetBitmap(width, height, index * 2 + 1, false);
		return result;
	}

	protected Bitmap internalGetBitmap(int width, int height, int index, boolean front) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		b.eraseColor(0xFF000000);

		/* Get next bitmap and calculate desired width/height */
		Canvas c = new Canvas(b);
		BitmapDrawable d = new BitmapDrawable(res, getBitmapAtIndex(index));

		/* Find out where to draw */
		int border = 0;
		Rect r = new Rect(0, 0, width, height);
		int imageWidth = r.width() + 0;
		// Fits the image inside width x height and keeps its aspect ratio, using integer division:
		// it tries full width first, then full height if the result is too tall. E.g. a 600x400
		// frame and a 1000x1000 image give a height of 600, which is too tall, so the image
		// becomes 400x400, centred at left 100 and right 500.
		int imageHeight = imageWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
		if (imageHeight > r.height() + 0) {
			imageHeight = r.height() + 0;
			imageWidth = imageHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight();
		}
		r.left += ((r.width() - imageWidth) / 2) - border;
		r.right = r.left + imageWidth + border + border;
		r.top += ((r.height() - imageHeight) / 2) - border;
		r.bottom = r.top + imageHeight + border + border;

		// The front page moves to the left edge and the back page to the right edge, so the two
		// halves of a spread meet in the middle. With the example above the front spans 0..400 and
		// the back 200..600.
		if (front) {
			r.right -= r.left;
			r.left = 0;
		} else {
			int delta = width - r.right;
			r.left += delta;
			r.right += delta;
		}

		/* Draw outer border */
		Paint p = new Paint();
		p.setColor(0xFFC0C0C0);
		c.drawRect(r, p);

		/* Draw image */
		r.left += border;
		r.right -= border;
		r.top += border;
		r.bottom -= border;

		d.setBounds(r);
		d.draw(c);

		// The decoded page is already drawn into b, so its pixels are freed now rather than left
		// for the garbage collector.
		if (d.getBitmap() != null) {
			d.getBitmap().recycle();
		}

		return b;
	}

	@Override
	public int getBitmapCount() {
		// An odd number of pages drops the last one, e.g. five images give two spreads.
		return (imagesPaths != null ? imagesPaths.length / 2 : 0);
	}

	@Override
	public Bitmap getBitmapAtIndex(int index) {
		Bitmap bi = null;
		try{
			// Looks the page up by its number, not through imagesPaths; any IOException is logged
			// and null is returned.
			final String imageFile = String.valueOf(index) + ".jpg";
			final ZipEntry entry = file.getEntry(imageFile);
			if (entry == null) {
				throw new IOException("image '" + imageFile + "' can't found in zip file");
			}
			InputStream is = file.getInputStream(entry);

			// Read only the image bounds first to pick a subsample size.
			// The target size is half the screen width and the screen height, each at most 1024 px.
			DisplayMetrics metrics = res.getDisplayMetrics();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			is.close();
			options.inSampleSize = BitmapUtils.calculateInSampleSize(options,
				((metrics.widthPixels / 2) > 1024) ? 1024 : (metrics.widthPixels / 2),
				(metrics.heightPixels > 1024) ? 1024 : metrics.heightPixels);

			// inPurgeable is used to free up memory while required
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds = false;

			is = file.getInputStream(entry);
			bi = BitmapFactory.decodeStream(is, null, options);
			is.close();
			if (bi == null) {
				throw new IOException("image '" + imageFile + "' can't be decoded");
			}
			LOG.debug("Bitmap dimension: {} {} {} -- {} {}",
					bi.getWidth(), bi.getHeight(),options.inSampleSize,metrics.widthPixels,
					metrics.heightPixels);
		}catch (IOException ex){
			LOG.error(ex.getMessage(),ex);
		}
		return bi;
	}
}
