/*
 * Grid adapter over its own copy of a resource list. Each cell shows a cleaned title and a
 * thumbnail loaded through the shared fetcher, and the text colour follows the public isWhiteBG
 * flag.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of resources: thumbnail and name. On a white background the names are dark.
 */
public class ResourceItemAdapter extends BaseAdapter {

	/**
	 * Read on every bind, so after changing it call notifyDataSetChanged to recolour the cells
	 * already on screen.
	 */
	public boolean isWhiteBG = false;

	private final Context context;
	private final ImageFetcherUsingThumbnailGenerator imageFetcher;
	private final List<Resource> resources = new ArrayList<Resource>();

	public ResourceItemAdapter(Context context, ImageFetcherUsingThumbnailGenerator imageFetcher) {
		this.context = context;
		this.imageFetcher = imageFetcher;
	}

	/**
	 * Copies the list; null empties the grid.
	 */
	public void swap(List<Resource> newResources) {
		resources.clear();
		if (newResources != null)
			resources.addAll(newResources);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return resources.size();
	}

	@Override
	public Resource getItem(int position) {
		return resources.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.stencil__item_resource_thumb, parent, false);
		Resource resource = resources.get(position);
		TextView name = (TextView) view.findViewById(R.id.stencil__resource_thumb_name);
		String title = resource.getContent().custom1;
		// custom1 wins when it is present, with every Name: removed and the outer blanks trimmed,
		// so Name: Spring Guide shows as Spring Guide; without custom1 the asset name is shown as
		// it is.
		name.setText(title != null ? title.replaceAll("Name:", "").trim() : resource.getContent().assetname);
		// Set on each bind because a recycled cell keeps its last colour.
		name.setTextColor(isWhiteBG ? Color.DKGRAY : Color.WHITE);
		imageFetcher.loadImage(new ThumbnailItem(resource),
				(ImageView) view.findViewById(R.id.stencil__resource_thumb_image));
		return view;
	}
}
