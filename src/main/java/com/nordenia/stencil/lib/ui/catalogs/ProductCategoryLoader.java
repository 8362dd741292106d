/*
 * Loads the service's product categories off the main thread and sorts them by sequence rule, then
 * by name. The last result is cached in loadedData and delivered again whenever loading starts. On
 * the first start, an Observer registered on the service turns change notifications into
 * onContentChanged, which reloads while started or at the next start. onReset cancels work, drops
 * the cache and unregisters the observer.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.resources.entity.Category;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ProductCategoryLoader extends AsyncTaskLoader<List<Category>> {

    private List<Category> loadedData;

    private CatalogsService service;
    private Observer observer;

    public ProductCategoryLoader(final Context context, final CatalogsService service) {
        super(context);
        this.service = service;
    }

    /**
     * Implementation of the data retrieval logic, this method is invoked by the
     * AsyncTaskLoader in background thread.
     * @return Categories
     */
    @Override
    public List<Category> loadInBackground() {
        // Sorting a copy leaves the service's own list in its order.
        final List<Category> categories = new ArrayList<Category>(service.getProductCategories());
        // Example: rules "10", "9", "A" and null sort as null (now "0"), "9", "10", "A". "2" and
        // "2.0" tie as numbers and fall back to string order, which puts "2" first.
        Collections.sort(categories, new Comparator<Category>() {
            public int compare(Category r1, Category r2) {
                Log.i("Comparator", r1.getHierarchy() + "-" + r1.getName() + "-" + r1.getSequenceRule());
                // A null rule is overwritten with "0" on the Category itself, so it stays "0"
                // after sorting; each comparison also logs r1.
                if (r1.getSequenceRule() == null)
                    r1.setSequenceRule("0");

                if (r2.getSequenceRule() == null)
                    r2.setSequenceRule("0");

                // Numeric rules compare by value and sort before other rules, which compare as strings.
                // Names break ties and must be non-null when rules are equal.
                return ComparisonChain.start()
                        .compare(toNumber(r1.getSequenceRule()), toNumber(r2.getSequenceRule()), Ordering.natural().nullsLast())
                        .compare(r1.getSequenceRule(), r2.getSequenceRule()).compare(r1.getName(), r2.getName()).result();
            }
        });
        return categories;
    }

    @Override
    public void deliverResult(final List<Category> data) {
        if (isReset()) {
            releaseResources(data);
        } else {
            final List<Category> oldData = loadedData;
            loadedData = data;
            // While stopped, the data is only cached, to be delivered by the next onStartLoading.
            if (isStarted()) {
                super.deliverResult(data);
            }

            // The replaced list is released unless the same list came back.
            if (oldData != null && oldData != data) {
                releaseResources(oldData);
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (loadedData != null) {
            deliverResult(loadedData);
        }
        if (observer == null) {
            observer = new Observer() {

                @Override
                public void update(Observable observable, Object data) {
                    onContentChanged();
                }
            };

            service.registerObserver(observer);
        }

        // Loads again if the content changed while stopped or nothing is cached yet.
        if (takeContentChanged() || loadedData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancelling keeps loadedData, so a restart delivers the cached list first.
        cancelLoad();
    }

    @Override
    public void onCanceled(final List<Category> data) {
        super.onCanceled(data);
        releaseResources(data);
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (loadedData != null) {
            releaseResources(loadedData);
            loadedData = null;
        }
        if (observer != null) {
            service.unregisterObserver(observer);
            observer = null;
        }
    }

    private static BigDecimal toNumber(final String rule) {
        try {
            // Leading and trailing spaces are ignored, so " 12 " gives 12. Text such as "A" gives
            // null, which sorts after every number.
            return new BigDecimal(rule.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void releaseResources(final List<Category> data) {
        // For a simple List, there is nothing to do. For something
        // like a Cursor, we would close it here.
    }

}
