/*
 * Loader that finds a category by type and id and collects the resources among its tree children.
 * Through ObservingLoader it reloads whenever the service reports a change for this type.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;

import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.util.ObservingLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * Loads the resources of one category of a type and reloads when that type changes.
 */
public class ResourceItemLoader extends ObservingLoader<List<Resource>> {

	private final ResourcesService service;
	private final Type type;
	private final String categoryId;

	public ResourceItemLoader(Context context, ResourcesService service, Type type, String categoryId) {
		super(context);
		this.service = service;
		this.type = type;
		this.categoryId = categoryId;
	}

	@Override
	public List<Resource> loadInBackground() {
		List<Resource> resources = new ArrayList<Resource>();
		// An unknown category gives an empty list rather than null.
		Category category = service.getCategory(type, categoryId);
		if (category == null)
			return resources;
		// Children that carry no resource are skipped; the rest keep the order in which
		// getChildren returns them.
		for (ResourceTreeItem item : service.getChildren(type, category))
			if (item.resource != null)
				resources.add(item.resource);
		return resources;
	}

	@Override
	protected void register(Observer observer) {
		// Observes only this type, so changes to other types cause no reload.
		service.registerObserver(type, observer);
	}

	@Override
	protected void unregister(Observer observer) {
		service.unregisterObserver(type, observer);
	}
}
