package com.nordenia.stencil.lib.ui.resource;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

/**
 * Builds the image fetcher of a resource list.
 */
public class Helper {

	private Helper() {}

	/**
	 * A fetcher using the type's thumbnail generator, showing the type's default thumbnail while
	 * loading.
	 */
	public static ImageFetcherUsingThumbnailGenerator createImageFetcher(Activity activity,
			FragmentManager fragmentManager, ResourceType resourceType) {
		ImageFetcherUsingThumbnailGenerator fetcher =
				new ImageFetcherUsingThumbnailGenerator(activity, resourceType.getThumbnailGenerator());
		fetcher.setLoadingImage(resourceType.rDrawableDefaultThumbnailOne);
		return fetcher;
	}
}
