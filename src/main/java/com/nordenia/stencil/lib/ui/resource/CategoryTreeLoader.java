/*
 * Builds the grid items for one category level on a background thread. Favorites mode narrows them
 * to resources of the loader's type, and a root level can gain a synthetic favorites category; the
 * list is then sorted by sequence key. The last delivered list is cached and redelivered on start.
 * A service observer triggers reloads at most once every ten seconds, and onReset unregisters it
 * and drops any pending deferred reload.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ItemType;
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

public class CategoryTreeLoader extends
		AsyncTaskLoader<List<ResourceTreeItem>> {
	private final ResourcesService service;
	private final Type type;
	private final String mCategory;
	private final boolean isRoot;
    private final boolean isFavorite;
	
	private Observer observer;
	/**
	 * Handler() binds to the Looper of the thread that constructs the loader, and the deferred
	 * reloads run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Caches the last delivered list. It is redelivered on start and lets an unchanged reload
	 * return the same reference.
	 */
	private List<ResourceTreeItem> loadedData;

	public CategoryTreeLoader(Context context, ResourcesService service, Type type,String category, boolean isRootCategory, boolean isFavorite) {
		super(context);
		this.service = service;
		this.type = type;
		this.mCategory = category;
		this.isRoot = isRootCategory;
        this.isFavorite = isFavorite;
	}

    @Override
    public List<ResourceTreeItem> loadInBackground() {
        // The category passed to getChildren is built on the spot from mCategory; its other create
        // arguments are fixed values.
        Category parentCategory = Category.create("", getContext().getString(R.string.stencil__resource_favorites_title), mCategory, "0");
        List<ResourceTreeItem> resources = new ArrayList<>(service.getChildren(isFavorite ? Type.FAVORITES : this.type, parentCategory));

        List<ResourceTreeItem> favoriteResources = new ArrayList<>(service.getChildren(Type.FAVORITES, parentCategory));

        // Favorites mode keeps only favorites whose resource type equals the loader's type. It
        // reads resource on every child, so each favorites child must carry a resource.
        if (isFavorite) {
            favoriteResources = new ArrayList<>();

            for (ResourceTreeItem resourceTreeItem : resources) {
                if (type == resourceTreeItem.resource.getType()) {
                    favoriteResources.add(resourceTreeItem);
                }
            }

            resources = favoriteResources;
        }

        // At the root, favorites of this type are gathered into a synthetic "root.favorites"
        // category. It is typed FAVORITES so that navigate opens it as a favorites instance, and
        // it is added only if it holds at least one resource.
        if (this.isRoot && favoriteResources.size() > 0) {
            Category favCategory = Category.create("root.favorites", getContext().getString(R.string.stencil__resource_favorites_title), mCategory, "0");
            for (ResourceTreeItem resourceTreeItem : favoriteResources) {
                if (type == resourceTreeItem.resource.getType()) {
                    favCategory.add(resourceTreeItem.resource);
                }
            }

            favCategory.type = Type.FAVORITES;
            ResourceTreeItem currentItem = new ResourceTreeItem();
            currentItem.category = favCategory;
            currentItem.type = ItemType.ITEM_CATEGORY;

            if (currentItem.category.resourcesCount() > 0) {
                resources.add(currentItem);
            }
        }

        // Sort key for a category is its sequence rule, or its hierarchy when that is empty. For a
        // resource it is custom13 without "Sequence:". Empty keys become "0". Keys that are numbers
        // come first, by value, so "9" sorts before "10"; the others follow as case-insensitive
        // strings.
        Collections.sort(resources, new Comparator<ResourceTreeItem>() {
            @Override
			public int compare(ResourceTreeItem rsc1, ResourceTreeItem rsc2) {
				String resourceName1 = "";
				String resourceName2 = "";

				if (rsc1.type == ItemType.ITEM_CATEGORY) {
					resourceName1 = rsc1.category.getSequenceRule();
                    if (resourceName1 == null || resourceName1.isEmpty()) {
                        resourceName1 = rsc1.category.getHierarchy();
                    }
				} else {
					resourceName1 = rsc1.resource.getContent().custom13.replaceFirst("Sequence:", "").trim();
				}
				if (rsc2.type == ItemType.ITEM_CATEGORY) {
					resourceName2 = rsc2.category.getSequenceRule();
                    if (resourceName2 == null || resourceName2.isEmpty()) {
                        resourceName2 = rsc2.category.getHierarchy();
                    }
				} else {
					resourceName2 = rsc2.resource.getContent().custom13.replaceFirst("Sequence:", "").trim();
				}

				if (resourceName1.isEmpty()) {
					resourceName1 = "0";
				}
				if (resourceName2.isEmpty()) {
					resourceName2 = "0";
				}
				// The pattern accepts digits with at most one fractional part, so "1.2.3" counts
				// as text. For example, the keys "10", "9", "b" and "A" sort as 9, 10, A, b.
				boolean number1 = resourceName1.matches("\\d+(\\.\\d+)?");
				boolean number2 = resourceName2.matches("\\d+(\\.\\d+)?");
				if (number1 && number2) {
					return new BigDecimal(resourceName1).compareTo(new BigDecimal(resourceName2));
				} else if (number1 != number2) {
					return number1 ? -1 : 1;
				}
				return resourceName1.compareToIgnoreCase(resourceName2);
			}
		});

        // Returning the cached list when the new one is equal keeps its reference, so
        // deliverResult does not release it as old data.
        if (loadedData == null || !resources.equals(loadedData)) {
            return resources;
        } else {
            return loadedData;
        }
    }

	@Override
	public void deliverResult(List<ResourceTreeItem> data) {
		// A result that arrives after reset is released and never delivered.
		if (isReset()) {
			releaseResources(data);
			return;
		}
		List<ResourceTreeItem> oldData = this.loadedData;
		this.loadedData = data;

		if (isStarted()) {
			super.deliverResult(data);
		}

		// The old list is released only when it is a different object from the new one.
		if (oldData != null && oldData != data) {
			releaseResources(oldData);
		}
	}

	@Override
	protected void onStartLoading() {
		// Cached data is delivered at once, before any reload.
		if (loadedData != null) {
			deliverResult(loadedData);
		}

		// The observer is created once and kept until onReset. Because lastTime starts at
		// creation, a change in the first ten seconds is deferred.
		if (observer == null) {
			this.observer = new Observer() {
                private long lastTime = System.currentTimeMillis();
                private final Runnable deferred = new Runnable() {
                    @Override
                    public void run() {
                        update(null, null);
                    }
                };

                // Reload at most once every ten seconds
                @Override
				public void update(Observable observable, Object data) {
                    // Changes within ten seconds of the last trigger, or of the observer's
                    // creation, are deferred to the end of those ten seconds, as one reload.
                    if (System.currentTimeMillis() - lastTime > 10 * 1000) {
                        lastTime = System.currentTimeMillis();
                        onContentChanged();
                    } else {
                        handler.removeCallbacks(deferred);
                        // The pending run is replaced, so at most one stays queued. For example,
                        // with lastTime at 1000 ms and now at 4000, the delay is 7001 ms; at 11001
                        // the gap is 10001, which is over the limit, so a reload fires.
                        handler.postDelayed(deferred, lastTime + 10 * 1000 + 1 - System.currentTimeMillis());
                    }
				}
			};
			// The observer is registered for the loader's own type, in favorites mode too.
			this.service.registerObserver(type, observer);
		}

		// Reloads when a change was flagged while the loader was stopped, or when nothing is
		// cached yet.
		if (takeContentChanged() || loadedData == null) {
			forceLoad();
		}
	}
	
	@Override
	protected void onStopLoading() {
		// Stopping cancels only the running load; the cached list and the observer stay.
		cancelLoad();
	}
	
	@Override
	public void onCanceled(List<ResourceTreeItem> data) {
		super.onCanceled(data);
		releaseResources(data);
	}
	
	@Override
	protected void onReset() {
		// Reset cancels the load, drops the cache and unregisters the observer. Removing the
		// queued callbacks stops a deferred reload from firing afterward.
		onStopLoading();
		if (loadedData != null) {
			releaseResources(loadedData);
			loadedData = null;
		}
		if (observer != null) {
			this.service.unregisterObserver(type, observer);
			handler.removeCallbacksAndMessages(null);
			observer = null;
		}
	}

	private void releaseResources(List<ResourceTreeItem> data) {
	}

}
