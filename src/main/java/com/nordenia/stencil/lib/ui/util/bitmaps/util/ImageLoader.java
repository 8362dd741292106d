package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads product images from their files into image views, one shared resizer for the app.
 */
public class ImageLoader {

	private static ImageResizer resizer;

	private ImageLoader() {}

	public static void loadBitmap(Context context, String path, ImageView imageView) {
		if (resizer == null)
			resizer = new ImageResizer(context.getApplicationContext());
		resizer.loadImage(path, imageView);
	}
}
