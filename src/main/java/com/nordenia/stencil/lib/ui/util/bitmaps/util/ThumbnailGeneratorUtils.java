/*
 * Builds thumbnail bitmaps for video and document items, either as the picture alone or, when the
 * item has multiple items, as a preview drawn into a multi background drawable. Video frames come
 * from the platform ThumbnailUtils, which the createVideoThumbnail helper caps at 512 pixels, and
 * document images come from BitmapFactory. When decoding yields null, a bundled background
 * drawable stands in. Most results pass through convertToMutable, which round-trips the pixels
 * through a memory-mapped temporary file so the returned bitmap can be drawn on. The scaling
 * helpers each produce a bitmap sized to the requested box: scaleCenterCrop fills and crops,
 * getScaledBitmapPaint fits to width, and getScaledBitmap fits inside the box.
 */
package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore.Video.Thumbnails;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;

/**
 * Holds static helpers only; the private constructor blocks instances.
 */
public class ThumbnailGeneratorUtils {

	private ThumbnailGeneratorUtils() {
		// Prevent instantiation
	}

	/**
	 * For multiple items, ratio 0 gives no side margin and a 15% vertical margin, so a 200x100
	 * background gets Rect(0,15,200,85). Paths ending in jpglf are decoded as images rather than
	 * video frames. A single item with no frame gets a mutable RGB_565 copy of the simple
	 * background.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Bitmap getVideoBitmap(Resources r, ThumbnailItem thumbnailItem) {
		Bitmap srcTumb = null;
		Bitmap dstTumb = null;

		if (thumbnailItem.hasMultipleItems) {
			Bitmap videoImage = BitmapFactory.decodeResource(r, R.drawable.ic_video_bg_multi);
			// A Canvas can only draw into a mutable bitmap, so the decoded resource is converted
			// before the canvas is made.
			videoImage = convertToMutable(videoImage);

			Canvas canvas = new Canvas(videoImage);
			Bitmap thumbBitmap = null;
			if (thumbnailItem.imagePath.endsWith("jpglf")) {
				thumbBitmap = BitmapFactory.decodeFile(thumbnailItem.imagePath);
			} else {
				thumbBitmap = ThumbnailUtils.createVideoThumbnail(thumbnailItem.imagePath, Thumbnails.MINI_KIND);
			}

			if (thumbBitmap != null) {
				int imageWidth = videoImage.getWidth();
				int imageHeight = videoImage.getHeight();
				double ratio = 0;

				int x = (int) (imageWidth * ratio);
				int y = (int) (imageHeight * .15);
				int LEFT = x;
				int TOP = y;
				int RIGHT = imageWidth - x;
				int BOTTOM = imageHeight - y;

				Rect rect = new Rect(LEFT, TOP, RIGHT, BOTTOM);
				// A null source rect draws the whole thumbnail, stretched into rect without
				// keeping its aspect ratio.
				canvas.drawBitmap(thumbBitmap, null, rect, null);

			}
			// If no thumbnail was decoded, the bare background is returned.
			dstTumb = videoImage;

		} else {
			srcTumb = ThumbnailUtils.createVideoThumbnail(thumbnailItem.imagePath, Thumbnails.MINI_KIND);
			if (srcTumb == null) {
				dstTumb = BitmapFactory.decodeResource(r, R.drawable.ic_video_bg_simple)
						.copy(Bitmap.Config.RGB_565, true);
			} else {
				dstTumb = convertToMutable(srcTumb);
			}
		}
		return dstTumb;
	}

	public static Bitmap getDocumentBitmap(Resources r, ThumbnailItem thumbnailItem) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4, and dithering softens the banding this
		// causes.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;
		Bitmap dstTumb = null;
		if (thumbnailItem.hasMultipleItems) {
			Bitmap bgBitmap = BitmapFactory.decodeResource(r, R.drawable.stencil__document_bg_multi);
			bgBitmap = convertToMutable(bgBitmap);
			Canvas canvas = new Canvas(bgBitmap);
			Bitmap thumbBitmap = BitmapFactory.decodeFile(thumbnailItem.imagePath, options);

			if (thumbBitmap != null) {
				int imageWidth = thumbBitmap.getWidth();
				int imageHeight = thumbBitmap.getHeight();

				int width = bgBitmap.getWidth();
				int height = bgBitmap.getHeight();

				// For landscape or square images the top margin grows by y*xScale: with a 300x400
				// background and a 600x300 image, x=30, y=40 and xScale=0.5, so TOP=60, BOTTOM=280
				// and rect=(30,60,270,280).
				float xScale = ((float) width) / imageWidth;
				double ratio = 0.10;

				int x = (int) (width * ratio);
				int y = (int) (height * ratio);

				int LEFT = x;
				int RIGHT = width - LEFT;
				int TOP;
				if (imageHeight > imageWidth) {
					TOP = y;
				} else {
					TOP = (int) (y + y * xScale);
				}
				// The bottom edge is inset by twice the top margin.
				int BOTTOM = height - TOP * 2;

				Rect rect = new Rect(LEFT, TOP, RIGHT, BOTTOM);
				canvas.drawBitmap(thumbBitmap, null, rect, null);

			}
			dstTumb = bgBitmap;
		} else {
			dstTumb = BitmapFactory.decodeFile(thumbnailItem.imagePath, options);
			if (dstTumb == null) {
				dstTumb = BitmapFactory.decodeResource(r, R.drawable.stencil__document_bg_simple);
			}
			dstTumb = convertToMutable(dstTumb);

		}
		return dstTumb;
	}

	/**
	 * Uses createVideoThumbnail with the item's own kind. If no frame comes back, the path is
	 * decoded as an image and center-cropped to its width by 0.75 of its width, so an 800-wide
	 * image becomes 800x600.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Bitmap getVideoBitmap(Resources r, ThumbnailItem thumbnailItem, boolean dummy) {
		Bitmap srcTumb = null;
		Bitmap dstTumb = null;

		if (thumbnailItem.hasMultipleItems) {
			Bitmap videoImage = BitmapFactory.decodeResource(r, R.drawable.ic_video_bg_multi);
			videoImage = convertToMutable(videoImage);

			Canvas canvas = new Canvas(videoImage);
			Bitmap thumbBitmap = createVideoThumbnail(thumbnailItem.imagePath, thumbnailItem.kind);

			if (thumbBitmap == null) {

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inDither = true;
				thumbBitmap = BitmapFactory.decodeFile(thumbnailItem.imagePath, options);
				if (thumbBitmap != null) {
					float vidWidth = thumbBitmap.getWidth();
					// scaleCenterCrop takes height before width, so these arguments ask for a 4:3
					// landscape box.
					thumbBitmap = convertToMutable(scaleCenterCrop(thumbBitmap, (int) (vidWidth * .75),
							(int) (vidWidth)));
				}
			}

			if (thumbBitmap != null) {
				int imageWidth = thumbBitmap.getWidth();
				int imageHeight = thumbBitmap.getHeight();

				int width = videoImage.getWidth();
				int height = videoImage.getHeight();

				double ratio;
				int x;
				int y;
				ratio = 0.1;
				int x2 = (int) (width * ratio);
				int y2 = (int) (height * 0.13);
				// With a 200x300 background, x2=20 and y2=39. A landscape image gets
				// Rect(20,39,180,261). A portrait image moves its left edge by a quarter of the
				// width, and y/2=19 gives Rect(70,39,130,281). A square image takes the portrait x
				// but the landscape bottom.
				if (imageWidth > imageHeight) {
					x = x2;
					y = y2;
				} else {
					x = x2 + width / 4;
					y = y2;
				}

				int LEFT = x;
				int RIGHT;
				if (imageWidth > imageHeight) {
					RIGHT = width - x;
				} else {
					RIGHT = width - x;
				}
				int TOP = y;
				int BOTTOM;
				if (imageHeight > imageWidth) {
					BOTTOM = height - y / 2;
				} else {
					BOTTOM = height - y;
				}

				Rect rect = new Rect(LEFT, TOP, RIGHT, BOTTOM);
				canvas.drawBitmap(thumbBitmap, null, rect, null);

			}
			dstTumb = videoImage;

		} else {
			srcTumb = createVideoThumbnail(thumbnailItem.imagePath, thumbnailItem.kind);

			if (srcTumb == null) {

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inDither = true;
				srcTumb = BitmapFactory.decodeFile(thumbnailItem.imagePath, options);
				if (srcTumb != null) {
					float vidWidth = srcTumb.getWidth();
					srcTumb = convertToMutable(scaleCenterCrop(srcTumb, (int) (vidWidth * .75), (int) (vidWidth)));
					dstTumb = srcTumb;
				} else {
					srcTumb = BitmapFactory.decodeResource(r, R.drawable.ic_video_bg_simple).copy(
							Bitmap.Config.RGB_565, true);
					dstTumb = srcTumb;
				}
			} else {
				// The frame is returned as createVideoThumbnail made it, without passing through
				// convertToMutable.
				dstTumb = srcTumb;
			}
		}
		return dstTumb;
	}

	/**
	 * Takes the larger of the two scales so the image covers the target, and centres the overflow.
	 * Example: a 400x200 source into 100x100 gives xScale 0.25 and yScale 0.5. Scale 0.5 yields
	 * 200x100, left=-50, so the 50-pixel strips on each side fall off the canvas.
	 */
	public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();

		// Compute the scaling factors to fit the new height and width,
		// respectively.
		// To cover the final image, the final scaling will be the bigger of
		// these two.
		float xScale = (float) newWidth / sourceWidth;
		float yScale = (float) newHeight / sourceHeight;
		float scale = Math.max(xScale, yScale);

		// Now get the size of the source bitmap when scaled
		float scaledWidth = scale * sourceWidth;
		float scaledHeight = scale * sourceHeight;

		// Let's find out the upper left coordinates if the scaled bitmap
		// should be centered in the new size give by the parameters
		float left = (newWidth - scaledWidth) / 2;
		float top = (newHeight - scaledHeight) / 2;

		// The target rectangle for the new, scaled version of the source
		// bitmap
		RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

		// Finally, we create a new bitmap of the specified size and draw our
		// new,
		// scaled bitmap onto it.
		Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		// A bitmap created from a size and config is mutable, so it can back the canvas.
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(source, null, targetRect, null);

		return dest;
	}

	/**
	 * For MINI_KIND, the longer side is capped at 512 while keeping the aspect ratio: 1280x720
	 * gives scale 0.4, so the result is 512x288. Other kinds are returned unscaled, and a null
	 * frame yields null.
	 */
	public static Bitmap createVideoThumbnail(String filePath, int kind) {
		Bitmap bitmap = null;
		bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
		if (bitmap == null)
			return null;

		if (kind == Thumbnails.MINI_KIND) {
			// Scale down the bitmap if it's too large.
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int max = Math.max(width, height);
			if (max > 512) {
				float scale = 512f / max;
				int w = Math.round(scale * width);
				int h = Math.round(scale * height);
				bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
			}
		}
		return bitmap;
	}

	public static Bitmap getDocumentBitmap(Resources r, ThumbnailItem thumbnailItem, boolean dummy) {
		// Default options are used here, so images decode in the platform default config rather
		// than RGB_565.
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap dstTumb = null;
		if (thumbnailItem.hasMultipleItems) {
			Bitmap bgBitmap = BitmapFactory.decodeResource(r, R.drawable.stencil__document_bg_multi);
			bgBitmap = convertToMutable(bgBitmap);
			Canvas canvas = new Canvas(bgBitmap);
			Bitmap thumbBitmap = BitmapFactory.decodeFile(thumbnailItem.imagePath, options);

			if (thumbBitmap != null) {
				int imageWidth = thumbBitmap.getWidth();
				int imageHeight = thumbBitmap.getHeight();

				int width = bgBitmap.getWidth();
				int height = bgBitmap.getHeight();

				float xScale = ((float) width) / imageWidth;

				double ratio = 0.10;

				int x = (int) (width * ratio);
				int y = (int) (height * ratio);

				int LEFT = x;
				int RIGHT = width - LEFT;
				int TOP;
				// Portrait images get a smaller top margin and a bottom inset of four times it:
				// with a 300x400 background, y=40, so TOP=13 and BOTTOM=348.
				if (imageHeight > imageWidth) {
					TOP = y / 3;
				} else {
					TOP = (int) (y + y * xScale);
				}
				int BOTTOM;
				if (imageHeight > imageWidth) {
					BOTTOM = height - TOP * 4;
				} else {
					BOTTOM = height - TOP * 2;
				}

				Rect rect = new Rect(LEFT, TOP, RIGHT, BOTTOM);
				canvas.drawBitmap(thumbBitmap, null, rect, null);

			}
			dstTumb = bgBitmap;
		} else {
			dstTumb = BitmapFactory.decodeFile(thumbnailItem.imagePath, options);
			if (dstTumb == null) {
				dstTumb = BitmapFactory.decodeResource(r, R.drawable.stencil__document_bg_simple);
			}
			// Square images count as landscape and go into the 420x350 box; portrait images go
			// into 350x420.
			if (dstTumb.getWidth() >= dstTumb.getHeight()) {
				dstTumb = getScaledBitmapPaint(dstTumb, 420, 350);
			} else {
				dstTumb = getScaledBitmapPaint(dstTumb, 350, 420);
			}
			dstTumb = convertToMutable(dstTumb);

		}
		return dstTumb;
	}

	/**
	 * Produces the same result as the single-item branch of the two-argument getVideoBitmap.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Bitmap getVideoHomeBitmap(Resources r, ThumbnailItem thumbnailItem) {
		Bitmap dstTumb = ThumbnailUtils.createVideoThumbnail(thumbnailItem.imagePath, Thumbnails.MINI_KIND);
		if (dstTumb == null) {
			dstTumb = BitmapFactory.decodeResource(r, R.drawable.ic_video_bg_simple).copy(Bitmap.Config.RGB_565, true);
		} else {
			dstTumb = convertToMutable(dstTumb);
		}
		return dstTumb;
	}

	/**
	 * With ScaleToFit.CENTER, setRectToRect picks one uniform scale that fits inside the requested
	 * box. The output is sized to the scaled content, so 400x200 into 100x100 gives 100x50 with no
	 * padding.
	 */
	public static Bitmap getScaledBitmap(Bitmap b, int reqWidth, int reqHeight) {
		Matrix m = new Matrix();
		m.setRectToRect(new RectF(0, 0, b.getWidth(), b.getHeight()), new RectF(0, 0, reqWidth, reqHeight),
				Matrix.ScaleToFit.CENTER);
		Bitmap scaledBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		return scaledBitmap;

	}

	/**
	 * Scales to the target width only and centres vertically. Example: 800x400 into 420x350 gives
	 * scale 0.525, a height of 210 and yTranslation 70. A taller image gets a negative
	 * translation, and its top and bottom are clipped.
	 */
	public static Bitmap getScaledBitmapPaint(Bitmap originalImage, int width, int height) {

		Bitmap background = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		float originalWidth = originalImage.getWidth(), originalHeight = originalImage.getHeight();

		Canvas canvas = new Canvas(background);
		float scale = width / originalWidth;

		// Fit to the width and center vertically
		float xTranslation = 0.0f, yTranslation = (height - originalHeight * scale) / 2.0f;

		Matrix transformation = new Matrix();
		transformation.postTranslate(xTranslation, yTranslation);
		// preScale puts the scale before the earlier translation, so points are scaled first and
		// then moved by the unscaled offsets.
		transformation.preScale(scale, scale);

		Paint paint = new Paint();
		// Bitmap filtering smooths the pixels when they are resampled at the new scale.
		paint.setFilterBitmap(true);

		canvas.drawBitmap(originalImage, transformation, paint);

		return background;

	}

	/**
	 * Converts an immutable bitmap to a mutable bitmap by passing its pixels
	 * through a temporary file in the application's temporary directory.
	 * 
	 * @param imgIn
	 *            - Source image. It will be released, and should not be used
	 *            more
	 * @return a copy of imgIn, but mutable.
	 */
	public static synchronized Bitmap convertToMutable(Bitmap imgIn) {
		File file = null;
		RandomAccessFile randomAccessFile = null;
		try {
			// this is the file going to use temporally to save the bytes.
			// This file will not be a image, it will store the raw image data.
			file = File.createTempFile("temp", ".tmp");

			// Open an RandomAccessFile
			randomAccessFile = new RandomAccessFile(file, "rw");

			// get the width and height of the source bitmap.
			int width = imgIn.getWidth();
			int height = imgIn.getHeight();
			Config type = imgIn.getConfig();

			// Copy the byte to the file
			FileChannel channel = randomAccessFile.getChannel();
			// getRowBytes()*height is the full pixel buffer size that copyPixelsToBuffer writes.
			MappedByteBuffer map = channel.map(MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
			imgIn.copyPixelsToBuffer(map);
			// recycle the source bitmap, this will be no longer used.
			imgIn.recycle();
			System.gc();// try to force the bytes from the imgIn to be released

			// Create a new bitmap to load the bitmap again. Probably the memory
			// will be available.
			imgIn = Bitmap.createBitmap(width, height, type);
			// copyPixelsToBuffer advanced the buffer position to its end; without this rewind,
			// copyPixelsFromBuffer would start reading there.
			map.position(0);
			// load it back from temporary
			imgIn.copyPixelsFromBuffer(map);
			// close the temporary file and channel , then delete that also
			channel.close();
			randomAccessFile.close();

			// delete the temporary file
			file.delete();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (file != null) {
				file.delete();
			}
		}
		// If an exception skipped the round trip, imgIn is still the original bitmap, so an
		// immutable one is copied here to keep the result mutable.
		if (!imgIn.isMutable()) {
			imgIn = imgIn.copy(imgIn.getConfig(), true);
		}
		return imgIn;
	}

}
