package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Loads the categories of one Type in the background and sorts them. Reloads when the service
 * reports a change for that type.
 */
public class ResourceCategoryLoader extends AsyncTaskLoader<List<Category>> {
	private final ResourcesService service;
	private final Type type;
	private final String mCategory;
	private final boolean isRootCategory;

	private List<Category> loadedData;

	private Observer observer;

	public ResourceCategoryLoader(Context context, ResourcesService service,
			Type type, String category, boolean isRootCategory) {
		super(context);
		this.service = service;
		this.type = type;
		this.mCategory = category;
		this.isRootCategory = isRootCategory;
	}

	@Override
	public List<Category> loadInBackground() {
		List<Category> categories = null;

		// Both branches copy into a new list, so adding favorites and sorting never touch the list
		// the service returned. A root load passes mCategory as the parent.
		if (isRootCategory) {
			categories = new ArrayList<>(service.getCategories(type, mCategory));
		} else {
			categories = new ArrayList<>(service.getCategories(type));
		}
		 
		// This placeholder parent is used only to ask the service for the favorites children.
		Category parentCategory = Category.create("",
				getContext().getString(R.string.stencil__resource_favorites_title), mCategory, "0");
        List<ResourceTreeItem> favoriteResources = new ArrayList<>(service.getChildren(Type.FAVORITES, parentCategory));

        // The favorites entry is added only for a root load, and only when at least one favorite
        // exists.
        if (isRootCategory && favoriteResources.size() > 0) {
            Category favCategory = Category.create(getContext().getString(R.string.stencil__resource_favorites_title),
                    getContext().getString(R.string.stencil__resource_favorites_title),
                    "root.favorites",
                    "0");
            favCategory.type = Type.FAVORITES;

            for (ResourceTreeItem item : favoriteResources) {
                favCategory.add(item.resource);               
            }
            
            categories.add(favCategory);
        }

        // Favorites go last; others are ordered by sequence rule, then hierarchy
        Collections.sort(categories, new Comparator<Category>() {
            @Override
            public int compare(final Category cat1, final Category cat2) {
            	int i = 0;

            	// A favorites entry is placed after whatever it is compared with, so it ends up
            	// last.
            	if(cat1.type==Type.FAVORITES){
            		i = 1;
            	}
            	else if(cat2.type==Type.FAVORITES){
            		i = -1;
            	}
            	else{
            		// The ordering key is the sequence rule, else the hierarchy, else "0". Keys that
            		// are numbers come first, by value, so "9" sorts before "10"; the others follow
            		// as text ignoring case, so "B2" ties with "b2".
            		String resourceName1 = cat1.getSequenceRule();
            		if(resourceName1== null || resourceName1.isEmpty()){
            			resourceName1 = cat1.getHierarchy();
            		}
            		String resourceName2 = cat2.getSequenceRule();
            		if(resourceName2== null || resourceName2.isEmpty()){
            			resourceName2 = cat2.getHierarchy();
            		}

            		if(resourceName1== null || resourceName1.isEmpty()){
            			resourceName1 ="0";
            		}
            		if(resourceName2== null || resourceName2.isEmpty()){
            			resourceName2 ="0";
            		}	

            		boolean number1 = resourceName1.matches("\\d+(\\.\\d+)?");
            		boolean number2 = resourceName2.matches("\\d+(\\.\\d+)?");
            		if (number1 && number2) {
            			i = new BigDecimal(resourceName1).compareTo(new BigDecimal(resourceName2));
            		} else if (number1 != number2) {
            			i = number1 ? -1 : 1;
            		} else {
            			i = resourceName1.compareToIgnoreCase(resourceName2);
            		}
            	}


                return i;
            }
        });


		return categories;
	}

	@Override
	public void deliverResult(List<Category> data) {
		if (isReset()) {
			// A result came in while the loader is reset
			releaseResources(data);
			return;
		}
		List<Category> oldData = loadedData;
		loadedData = data;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately deliver
			// its results.
			super.deliverResult(data);
		}

		// At this point we can release the resources associated with
		// 'oldData' if needed; now that the new result is delivered we
		// know that it is no longer in use.
		if (oldData != null && oldData != data) {
			releaseResources(oldData);
		}
	}

	@Override
	protected void onStartLoading() {
		if (loadedData != null) {
			deliverResult(loadedData);
		}
		// Start watching for changes in the service data, at most one reload per 10 seconds.
		if (observer == null) {
			observer = new Observer() {
				// lastTime starts when the observer is created, so notices in the first 10000 ms
				// are dropped. After that, a notice is dropped (not deferred) until 10000 ms have
				// passed since the last accepted one. Example: notices at 3 s and 12 s after
				// creation mean only the 12 s one reloads.
				private long lastTime = System.currentTimeMillis();

				@Override
				public void update(Observable observable, Object data) {
					if (System.currentTimeMillis() - lastTime > 10000) {
						lastTime = System.currentTimeMillis();
						onContentChanged();
					}
				}
			};

			// Registered only while the field is null; onReset unregisters it and clears the
			// field.
			service.registerObserver(type, observer);
		}

		// Reload if the content changed or nothing has been loaded yet.
		if (takeContentChanged() || loadedData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	public void onCanceled(List<Category> data) {
		super.onCanceled(data);

		// At this point we can release the resources associated with 'data' if
		// needed.
		releaseResources(data);
	}

	@Override
	protected void onReset() {
		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with
		// 'loadedData' if needed.
		if (loadedData != null) {
			releaseResources(loadedData);
			loadedData = null;
		}

		// Stop monitoring for changes.
		if (observer != null) {
			service.unregisterObserver(type, observer);
			observer = null;
		}

	}

	private void releaseResources(List<Category> data) {
		// For a simple List<> there is nothing to do.
	}

}
