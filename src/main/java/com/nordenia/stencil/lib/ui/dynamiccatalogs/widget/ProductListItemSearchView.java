package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;

/**
 * Search-result row of a catalog's own search: a product row with name, SKU and page, without
 * price.
 */
public class ProductListItemSearchView extends ProductSearchItemView {

    public ProductListItemSearchView(Context context) {
        super(context);
    }

    public void set(String sku, String name, String page) {
        OrderItem item = new OrderItem();
        item.Sku = sku;
        item.Description = name;
        item.catalogPage = page;
        item.assetName = "";
        set(item, true);
    }
}
