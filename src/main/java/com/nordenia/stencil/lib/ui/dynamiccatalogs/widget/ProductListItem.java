/*
 * Shows one product as a horizontal list row with an image, SKU, title, optional price and
 * optional buyer-type strip. set fills every part and tags the add-to-cart button with the row
 * position, so its click handler can find the product.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.ui.SquareImageView;

import java.io.File;

/**
 * Widget used to display a single product list row.
 *
 */
public class ProductListItem extends LinearLayout {

    /**
     * Public so an adapter can attach the add-to-cart click handler; its tag holds the row
     * position set in set.
     */
    public ImageView imgAddItemCart;
    private SquareImageView picture;

	private TextView tvTitle,tvSku,tvTotalCents,tvPrice,tvCents;
	private LinearLayout buyerTypeLinearlayout;

	public Cursor cursor;
    
    /**
     * Creates a new ProductListItem
     */
    public ProductListItem(Context context) {
        super(context);
        inflate(context, R.layout.stencil__view_item_product_list, this);
        setOrientation(LinearLayout.HORIZONTAL);
        picture			= (SquareImageView) findViewById(R.id.stencil__view_dynamicacatlog_listitem_image);
		tvTitle			= (TextView) findViewById(R.id.stencil__view_dynamicacatlog_listitem_title);
		tvSku			= (TextView) findViewById(R.id.stencil__view_dynamicacatlog_listitem_sku);
		tvTotalCents 	= (TextView) findViewById(R.id.tencil__view_dynamicacatlog_listitem_total_cents);
		tvPrice			= (TextView) findViewById(R.id.stencil__view_dynamicacatlog_listitem_price);
		tvCents			= (TextView) findViewById(R.id.stencil__view_dynamicacatlog_listitem_cents);
		buyerTypeLinearlayout = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_buyer_type);
		imgAddItemCart  = (ImageView) findViewById(R.id.stencil__img_add_item_cart);
    }
  
    /**
     * Sets the data to be displayed by this view
     */
	public void set(String sku, String name, String price, String path,boolean hidePriceCatalog, boolean hideDisc, String discriminator, int position) {
		
		String[] number = NumberUtils.getDecimalNumberParts(price);
		String priceTemp = number[0];
		String centsTemp = number[1];
		
		tvSku.setText(sku);
		tvTitle.setText(name);
		
		// The price views are switched between GONE and VISIBLE on every call, so a recycled row
		// shows the current product's setting.
		if(hidePriceCatalog){
			tvTotalCents.setVisibility(View.GONE);
			tvPrice.setVisibility(View.GONE);
			tvCents.setVisibility(View.GONE);
		}else{
			tvTotalCents.setVisibility(View.VISIBLE);
			tvPrice.setVisibility(View.VISIBLE);
			tvCents.setVisibility(View.VISIBLE);
			tvPrice.setText(priceTemp);
			tvCents.setText(centsTemp);
		}
		    	
		// When hideDisc is true the strip is not touched, so a reused row keeps any badge filled
		// for an earlier product.
		if(!hideDisc)
			CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, discriminator);

		// A null or empty path shows the placeholder drawable. Otherwise the image is loaded from
		// the local file through a file URI.
		if (path == null || path.isEmpty()) {
			picture.setImageResource(R.drawable.stencil__placeholder_50);
		} else {
			picture.setImageURI(Uri.fromFile(new File(path)));
		}
		// The boxed position lets the button's click handler find which row was tapped.
		imgAddItemCart.setTag(Integer.valueOf(position));
	}

}
