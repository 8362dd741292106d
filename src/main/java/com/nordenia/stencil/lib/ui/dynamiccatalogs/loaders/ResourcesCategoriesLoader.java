/*
 * Runs a ResourcesLoader synchronously on this loader's background thread, using either a page
 * constructor or a catalogId-and-SKU selection. It reduces the resources to a sorted list of
 * distinct category names. Reloads are triggered by the resources service's DOCUMENT_AND_VIDEO
 * observers.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders;

import android.content.Context;

import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.util.ObservingLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.TreeSet;

/**
 * Loads the names of the resource categories that hold resources of a catalog page (and its
 * facing page) or of one product, sorted.
 */
public class ResourcesCategoriesLoader extends ObservingLoader<List<String>> {

    private final ResourcesService service;
    private final ResourcesLoader resourcesLoader;

    public ResourcesCategoriesLoader(Context context, ResourcesService service, String catalogId, int catalogPage) {
        super(context);
        this.service = service;
        // The inner loader is used only for its loadInBackground query and is never started or
        // registered as a loader itself.
        this.resourcesLoader = new ResourcesLoader(context, null, service, catalogId, catalogPage);
    }

    public ResourcesCategoriesLoader(Context context, ResourcesService service, String catalogId, String sku) {
        super(context);
        this.service = service;
        // The selection is filled by the two arguments in order, catalogId then SKU.
        this.resourcesLoader = new ResourcesLoader(context, null, service,
                "products.catalogId=? AND products.sku=?", new String[]{catalogId, sku});
    }

    @Override
    public List<String> loadInBackground() {
        // The case-insensitive order both sorts and removes duplicates: "Shoes" and "shoes" count
        // as one, and the first one seen is kept.
        TreeSet<String> categories = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Resource resource : resourcesLoader.loadInBackground())
            if (resource.getCategoryName() != null)
                categories.add(resource.getCategoryName());
        return new ArrayList<String>(categories);
    }

    @Override
    protected void register(Observer observer) {
        // Only changes to the DOCUMENT_AND_VIDEO type trigger a reload.
        service.registerObserver(Type.DOCUMENT_AND_VIDEO, observer);
    }

    @Override
    protected void unregister(Observer observer) {
        service.unregisterObserver(Type.DOCUMENT_AND_VIDEO, observer);
    }
}
