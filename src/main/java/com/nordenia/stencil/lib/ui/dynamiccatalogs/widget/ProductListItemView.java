/*
 * Binds one catalog product row: the constructor inflates the row layout into this horizontal
 * LinearLayout and caches its child views, and set fills them from plain strings each time the row
 * is used. The price text is split into two parts shown in separate views. The price views are
 * hidden or shown as a group, the buyer-type strip is filled by CustomerTypes, and the picture
 * comes from a local file path or a placeholder.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.ui.SquareImageView;

import java.io.File;

public class ProductListItemView extends LinearLayout {

    private SquareImageView picture;
    private TextView tvTitle;
    private TextView tvSku;
    private TextView tvTotalCents;
    private TextView tvPrice;
    private TextView tvCents;
    private LinearLayout buyerTypeLinearlayout;

    public ProductListItemView(Context context) {
        super(context);

        // Inflate root xml
        String service = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(service);
        // Passing this as root with attach set to true makes the inflated children children of
        // this view, which is why findViewById on this finds them below.
        inflater.inflate(R.layout.stencil__view_dynamiccataloglist_item, this, true);

        this.setOrientation(LinearLayout.HORIZONTAL);

        // get references to children
        picture = (SquareImageView)findViewById(R.id.stencil__view_dynamicacatlog_listitem_image);
        tvTitle = (TextView)findViewById(R.id.stencil__view_dynamicacatlog_listitem_title);
        tvSku = (TextView)findViewById(R.id.stencil__view_dynamicacatlog_listitem_sku);
        tvTotalCents = (TextView)findViewById(R.id.tencil__view_dynamicacatlog_listitem_total_cents);
        tvPrice = (TextView) findViewById(R.id.stencil__view_dynamicacatlog_listitem_price);
        tvCents = (TextView)findViewById(R.id.stencil__view_dynamicacatlog_listitem_cents);
        buyerTypeLinearlayout = (LinearLayout)findViewById(R.id.stencil__dynamic_catalog_buyer_type);

    }

    /**
     * Each call sets text and visibility on every view it touches, so a reused row keeps little
     * from the product it showed before, apart from the price text while prices are hidden.
     */
    public void set(String sku, String title, String price, String imagePath, boolean hidePriceCatalog, String allowedCustomerTypes) {
        // The first part is shown as the main price and the second as cents; the split runs even
        // when prices end up hidden.
        String[] split = NumberUtils.getDecimalNumberParts(price);
        String numbers  = split[0];
        String cents  = split[1];

        tvSku.setText(sku);
        tvTitle.setText(title);

        if (hidePriceCatalog) {
            // The three price views are toggled together, so hiding prices never leaves one of
            // them on screen.
            tvTotalCents.setVisibility(GONE);
            tvPrice.setVisibility(GONE);
            tvCents.setVisibility(GONE);
        } else {
            tvTotalCents.setVisibility(VISIBLE);
            tvPrice.setVisibility(VISIBLE);
            tvCents.setVisibility(VISIBLE);
            tvPrice.setText(numbers);
            tvCents.setText(cents);
        }

        CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, allowedCustomerTypes);

        // imagePath is read as a file system path, not a URL; null falls back to the bundled
        // placeholder drawable.
        if (imagePath != null) {
            picture.setImageURI(Uri.fromFile(new File(imagePath)));
        } else {
            picture.setImageResource(R.drawable.stencil__placeholder_50);
        }

    }
}
