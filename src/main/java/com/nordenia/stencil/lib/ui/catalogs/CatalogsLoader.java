/*
 * Feeds the catalog list from CatalogsService into a loader, and reloads it when the service
 * notifies its observers. ObservingLoader drives the flow: it calls register with its observer,
 * and when that observer fires it runs loadInBackground again.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.content.Context;

import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.ui.util.ObservingLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * Loads the downloaded catalogs and reloads when the service reports a change.
 */
public class CatalogsLoader extends ObservingLoader<List<Catalog>> {

    private final CatalogsService service;

    public CatalogsLoader(Context context, CatalogsService service) {
        super(context);
        this.service = service;
    }

    @Override
    public List<Catalog> loadInBackground() {
        // The loader delivers its own ArrayList, not the collection object the service returned.
        return new ArrayList<Catalog>(service.getCatalogs());
    }

    @Override
    protected void register(Observer observer) {
        // The same observer is later passed to unregister, so the service must match it by
        // identity for the detach to work.
        service.registerObserver(observer);
    }

    @Override
    protected void unregister(Observer observer) {
        service.unregisterObserver(observer);
    }
}
