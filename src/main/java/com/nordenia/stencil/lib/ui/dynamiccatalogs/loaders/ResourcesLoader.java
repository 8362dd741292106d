package com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * Helper class to look up resources associated with shoppable items.
 */
public class ResourcesLoader extends AsyncTaskLoader<List<Resource>> {

    private final ResourcesService service;
    private final String[] selectionArgs;
    private final String selection;
    private List<Resource> loadedData;
    private Observer observer;

    private final String category;

    public ResourcesLoader(final Context context, final String category, final ResourcesService service, final String catalogId,
                           final int catalogPage) {
        // Pairs the page with its facing page so both sides of a spread load together: an even
        // page p adds p+1 and an odd page adds p-1. For example, page 4 loads 4 and 5, and page 7
        // loads 7 and 6. The catalog id goes first because loadInBackground also matches SKUs
        // against selectionArgs[0].
        this(context, category, service,
                "products.catalogId=? AND (products.catalogPage=? OR products.catalogPage=?)",
                new String[]{catalogId, String.valueOf(catalogPage),
                        String.valueOf(catalogPage % 2 == 0 ? catalogPage + 1 : catalogPage - 1)});
    }

    public ResourcesLoader(final Context context, final String category, final ResourcesService service, final String selection,
                           final String[] selectionArgs) {
        super(context);
        this.service = service;
        this.selectionArgs = selectionArgs;
        this.selection = selection;
        this.category = category;
    }

    @Override
    protected void onStartLoading() {
        if (loadedData != null) {
            deliverResult(loadedData);
        }
        // The observer is created and registered only once, on the first start. onReset
        // unregisters it, so a later start registers a fresh one.
        if (observer == null) {
            observer = new Observer() {
                public void update(Observable observable, Object data) {
                    onContentChanged();
                }
            };
            service.registerObserver(Type.DOCUMENT_AND_VIDEO, observer);
        }
        // Reloads when a change arrived while stopped, or when nothing has loaded yet. Any cached
        // list has already been delivered above.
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
    public void onCanceled(List<Resource> data) {
        super.onCanceled(data);
        // At this point we can release the resources associated with loadedData.
        releaseResources(data);
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with loadedData.
        if (loadedData != null) {
            releaseResources(loadedData);
            loadedData = null;
        }

        // The Loader is being reset, so we should stop monitoring for changes.
        if (observer != null) {
            service.unregisterObserver(Type.DOCUMENT_AND_VIDEO, observer);
            observer = null;
        }
    }

    private Cursor createProductsCursor() {
        final StencilContentUri content = new StencilContentUri(getContext());
        return getContext().getContentResolver().query(content.getProductPriceUri(),
                ProductsQuery.PROJECTION,
                selection, selectionArgs, null);
    }

    @Override
    public List<Resource> loadInBackground() {
        final Cursor cursor = createProductsCursor();

        final Vector<String> skuList = new Vector<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Reads column 5 of ProductsQuery.PROJECTION, so this index must follow that
                // projection's column order.
                skuList.add(cursor.getString(5).trim());

            }
            cursor.close();
        }
        List<Resource> result = new ArrayList<>();
        // Copy service.getResources() before iterating over it.
        List<Resource> resources = new ArrayList<>(service.getResources());
        for (final Resource resource : resources) {
            try {
                // Drops the first four characters of custom3 and trims the rest. A resource with
                // null content, custom3 or category name, or a custom3 shorter than four characters,
                // throws, and the empty catch below skips it.
                String custom3 = resource.getContent().custom3.substring(4).trim();
                if (custom3.length() > 0 && custom3.contains("|")) {
                    // Splits on a literal pipe, so "abc|def" gives "abc" and "def". The break adds
                    // a resource only once, even when several of its SKUs match.
                    String[] individualSkus = custom3.split("[|]");
                    for (String sku : individualSkus) {
                        if ((skuList.contains(sku.trim()) || selectionArgs[0].equals(sku))
                                && (category == null || resource.getCategoryName().equals(category))) {
                            result.add(resource);
                            break;
                        }
                    }
                } else {
                    if (custom3.length() > 0
                            && (skuList.contains(custom3) || selectionArgs[0].equals(custom3))
                            && (category == null || resource.getCategoryName().equals(category))) {
                        result.add(resource);
                    }
                }
            } catch (NullPointerException | StringIndexOutOfBoundsException e) {

            }
        }

        // Sorts case-insensitively by custom1 after removing its first "Name:".
        Collections.sort(result, new Comparator<Resource>() {

            public int compare(Resource rsc1, Resource rsc2) {
                String resourceName1 = rsc1.getContent().custom1.replaceFirst("Name:", "");
                String resourceName2 = rsc2.getContent().custom1.replaceFirst("Name:", "");
                return resourceName1.compareToIgnoreCase(resourceName2);
            }

        });
        return result;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(List<Resource> data) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            releaseResources(data);
            return;
        }
        List<Resource> oldData = loadedData;
        loadedData = data;

        if (isStarted()) {
            // If the Loader is in a started state, have the superclass deliver the
            // results to the client.
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    /**
     * Helper method to take care of releasing resources associated with an
     * actively loaded data set.
     */
    private void releaseResources(List<Resource> data) {
        // For a simple List, there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }
}
