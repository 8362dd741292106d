/*
 * Binds one product search result row from an OrderItem: the constructor inflates the layout into
 * this LinearLayout and caches the child views, and set writes name, SKU, price, image and catalog
 * location into them. The price is turned into text and split into a main part and cents. The
 * whole price container is hidden or shown as one unit. The image is loaded through ImageLoader
 * when a path is present, and catalog name and page get short text prefixes.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.ui.SquareImageView;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;

import java.util.Locale;

public class ProductSearchItemView extends LinearLayout {

    private SquareImageView imgProduct;
    private TextView labProductName;
    private TextView labProductSku;
    private LinearLayout contentPriceTotal;
    private TextView labProductPrice;
    private TextView labProductCents;
    private TextView labProductCatalogName;
    private TextView labProductCatalogPage;

    public ProductSearchItemView(Context context) {
        super(context);

        // Inflate root xml
        String service = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(service);
        // Attaching to this makes the layout's views children of this row, so the findViewById
        // calls below search inside it.
        inflater.inflate(R.layout.stencil__view_product_search_item, this, true);

        //get references to children
        imgProduct = (SquareImageView) findViewById(R.id.stencil__image_product_search);
        labProductName  = (TextView) findViewById(R.id.stencil__lab_product_search_name);
        labProductSku  = (TextView) findViewById(R.id.stencil__lab_product_search_sku);
        contentPriceTotal  = (LinearLayout) findViewById(R.id.stencil__content_product_search_price_total);
        labProductPrice  = (TextView) findViewById(R.id.stencil__lab_product_search_type_cash_price);
        labProductCents  = (TextView) findViewById(R.id.stencil__lab_product_search_type_cash_cents);

        labProductCatalogName = (TextView) findViewById(R.id.stencil__lab_product_search_name_catalog);
        labProductCatalogPage = (TextView) findViewById(R.id.stencil__lab_product_search_page_catalog);

        ValidatorUtils.getAllPopupEditTextFromView(this);
    }

    public void set(OrderItem item, boolean hidePriceCatalog){

        // item.Price goes through String.valueOf before splitting, so the parts come from Java's
        // default text form of the value.
        String[] split = NumberUtils.getDecimalNumberParts(String.valueOf(item.Price));
        String price = split[0];
        String cents = split[1];

        labProductName.setText(item.Description);
        labProductSku.setText(item.Sku);

        // Hiding contentPriceTotal hides price and cents together; while hidden their text is left
        // as it was, just not shown.
        if (hidePriceCatalog) {
            contentPriceTotal.setVisibility(GONE);
        } else {
            contentPriceTotal.setVisibility(VISIBLE);
            labProductPrice.setText(price);
            labProductCents.setText(cents);
        }


        // Both null and empty paths count as missing and show the empty drawable, so ImageLoader
        // is only called with a non-empty path.
        if (item.Path != null && ! item.Path.isEmpty()) {
            ImageLoader.loadBitmap(getContext(), item.Path, imgProduct);
        } else {
            imgProduct.setImageResource(R.drawable.empty_50);
        }

        // With assetName "Spring" and catalogPage 12 the labels read "cat. Spring" and "p.12"; a
        // null value is printed as the text null, since %s formats null that way.
        String catalogName = String.format(Locale.getDefault(), "cat. %s", item.assetName);
        String catalogPage = String.format(Locale.getDefault(), "p.%s", item.catalogPage);

        labProductCatalogName.setText(catalogName);
        labProductCatalogPage.setText(catalogPage);
    }
}
