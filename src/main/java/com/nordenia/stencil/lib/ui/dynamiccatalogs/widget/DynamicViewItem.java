/*
 * Shows one catalog product as a vertical card with an image, title, optional price with currency
 * symbol and optional buyer-type strip. set fills every part and records the adapter position
 * twice: in positionCursor and as the tag of the add-to-cart button. A click handler on that
 * button can then tell which row was tapped.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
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
 * Widget used to display a single catalog product.
 *
 */
public class DynamicViewItem extends LinearLayout {

    /**
     * Public so an adapter can attach the add-to-cart click handler; set stores the row position
     * in its tag as an Integer.
     */
    public ImageView imgAddItemCart;
    private SquareImageView picture;

	private TextView tvTitle,tvTotalCents,tvPrice,tvCents,tvSimbol;
	private LinearLayout buyerTypeLinearlayout;
	/**
	 * Written by set and returned by getPositionCursor; it holds the position last passed to set.
	 */
	private int positionCursor;

    
    /**
     * Creates a new DynamicViewItem
     */
    public DynamicViewItem(Context context) {
        super(context);
        inflate(context, R.layout.stencil__view_dynamic_item, this);
        setOrientation(LinearLayout.VERTICAL);
        picture			= (SquareImageView) findViewById(R.id.stencil__dynamic_catalog_detail_image);
		tvSimbol		= (TextView) findViewById(R.id.textViewPriceViewCurrencySymbol);
		tvTitle			= (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_title);
		tvTotalCents 	= (TextView) findViewById(R.id.textViewPriceViewCents);
		tvPrice			= (TextView) findViewById(R.id.textViewPriceViewPrice);
		tvCents			= (TextView) findViewById(R.id.textViewPriceViewCents);
		buyerTypeLinearlayout = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_buyer_type);
		imgAddItemCart  = (ImageView) findViewById(R.id.stencil__img_add_item_cart);
    }
  
    /**
     * Sets the data to be displayed by this view
     */
	public void set(String sku, String name, String price, String path,boolean isHidePrice, boolean hideDisc, String discriminator, int position, String currency) {
		
		positionCursor=position;
		
		String[] number = NumberUtils.getDecimalNumberParts(price);
		String priceTemp = number[0];
		String centsTemp = number[1];
    	
		// Hiding toggles visibility only; the texts are still computed from NumberUtils, and the
		// old texts stay in the hidden views.
		if(isHidePrice){
			tvSimbol.setVisibility(View.GONE);
			tvTotalCents.setVisibility(View.GONE);
			tvPrice.setVisibility(View.GONE);
			tvCents.setVisibility(View.GONE);
		} else {
			tvSimbol.setVisibility(View.VISIBLE);
			tvTotalCents.setVisibility(View.VISIBLE);
			tvPrice.setVisibility(View.VISIBLE);
			tvCents.setVisibility(View.VISIBLE);
			tvPrice.setText(priceTemp);
			tvCents.setText(centsTemp);
			tvSimbol.setText(currency);
		}
		
		tvTitle.setText(name);
		// When hideDisc is true the strip is left as it was, so a reused view keeps any badge from
		// an earlier product.
		if(!hideDisc){
			CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, discriminator);
		}
			
		// A non-empty path is loaded from the local file through a file URI. A null or empty path
		// falls back to the placeholder drawable.
		if (path != null && path.length() > 0) {
			File imgFile = new  File(path);
			picture.setImageURI(Uri.fromFile(imgFile));
		} else {
			picture.setImageResource(R.drawable.stencil__placeholder_50);
		}
		// The boxed position is read back from the button when it is clicked.
		imgAddItemCart.setTag(Integer.valueOf(position));

	}
	
	/**
	 * Exposes the image view so callers can load or replace the picture themselves.
	 */
	public SquareImageView getPicture(){
		return picture;
	}
	
	public int getPositionCursor() {
		return positionCursor;
	}

}
