/*
 * Grid adapter over its own copy of a category list. swap replaces the copy and refreshes the
 * grid. Each bound cell sets the name with its resource count and asks the shared image fetcher
 * for a ThumbnailItem of the category.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of resource categories: the thumbnail of the category's preview and its name with the
 * count of resources.
 */
public class ResourceCategoryAdapter extends BaseAdapter {

	private final Context context;
	private final ImageFetcherUsingThumbnailGenerator imageFetcher;
	private final List<Category> categories = new ArrayList<Category>();

	public ResourceCategoryAdapter(Context context, ImageFetcherUsingThumbnailGenerator imageFetcher) {
		this.context = context;
		this.imageFetcher = imageFetcher;
	}

	/**
	 * Copies the given list, so later changes to the passed list are not seen; null just empties
	 * the grid.
	 */
	public void swap(List<Category> newCategories) {
		categories.clear();
		if (newCategories != null)
			categories.addAll(newCategories);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Category getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when swap reorders the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are rebound in full, text and image alike, on every call.
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.stencil__item_resource_thumb, parent, false);
		Category category = categories.get(position);
		TextView name = (TextView) view.findViewById(R.id.stencil__resource_thumb_name);
		// A category named Brochures with 12 resources shows as Brochures (12).
		name.setText(category.getName() + " (" + category.resourcesCount() + ")");
		imageFetcher.loadImage(new ThumbnailItem(category),
				(ImageView) view.findViewById(R.id.stencil__resource_thumb_image));
		return view;
	}
}
