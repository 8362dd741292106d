/*
 * Shows one cart's name, total and buyer-type badge in a vertical layout. Callers fill it either
 * from loose values through set or from a CartItem through initWithObject. Both paths split the
 * total with NumberUtils and cut the name at its first hyphen, but only initWithObject consults
 * the HIDE_DISC flag.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

public class CartView extends LinearLayout{

	/**
	 * Read once in the constructor. When true, initWithObject skips the badge for non-host carts;
	 * set never looks at it.
	 */
	private final boolean hideDiscriminators;
	private TextView tvCartName 	   ,tvTotal,tvCentsTitle,tvCents;
	private LinearLayout buyerTypeLinearlayout;
	
	public CartView(Context context){
		super(context);
		inflate(context, R.layout.stencil__view_cart, this);
		setOrientation(VERTICAL);
		tvCartName		= (TextView) findViewById(R.id.stencil__dynamic_cart_name);
		tvCentsTitle	= (TextView) findViewById(R.id.stencil__dynamic_catalog_cents);
		tvTotal			= (TextView) findViewById(R.id.stencil__dynamic_cart_total);
		tvCents			= (TextView) findViewById(R.id.stencil__dynamic_cart_total_cents);
		buyerTypeLinearlayout = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_buyer_type);
		
		hideDiscriminators = getResources().getBoolean(R.bool.HIDE_DISC);
	}

	public void set(String cartName, String total,boolean hidePriceCatalog, String discriminator, String currency) {
		String[] number = NumberUtils.getDecimalNumberParts(total);
		String price = number[0];
		String cents = number[1];

		// The currency and amount views are switched to GONE or VISIBLE on every call, so a reused
		// view does not keep an earlier cart's state.
		if (hidePriceCatalog) {
			tvCentsTitle.setVisibility(View.GONE);
			tvTotal.setVisibility(View.GONE);
			tvCents.setVisibility(View.GONE);
		} else {
			tvCentsTitle.setVisibility(View.VISIBLE);
			tvCentsTitle.setText(currency);
			tvTotal.setVisibility(View.VISIBLE);
			tvCents.setVisibility(View.VISIBLE);
			tvTotal.setText(price);
			tvCents.setText(cents);
		}
		if (cartName != null && cartName.length() > 0) {
			final int pos = cartName.indexOf("-");
			// A hyphen at index 0 is kept, so "-Anna" stays whole, while "Anna - Host" becomes
			// "Anna". A null or empty name leaves the previous text in place.
			if (pos > 0) {
				cartName = cartName.substring(0, pos);
			}

			tvCartName.setText(cartName.trim());

		}
		// discriminator must not be null here. Only the exact value "Host" fills the badge; any
		// other value leaves the strip as it was.
		if(discriminator.equals("Host")){
			CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, discriminator);
		}
	}
	
	/**
	 * Unlike set, this never changes the price views' visibility, so they show whatever state the
	 * layout or an earlier set call left.
	 */
	public void initWithObject(CartItem item, boolean showCustomerType, String currency) {
		String[] number = NumberUtils.getDecimalNumberParts(item.getTotal());
		String price = number[0];
		String cents = number[1];
		tvTotal.setText(price);
		tvCents.setText(cents);
		tvCentsTitle.setText(currency);
		String cartName = item.getName();
		if (cartName != null && cartName.length() > 0) {
			final int pos = cartName.indexOf("-");
			if (pos > 0) {
				cartName = cartName.substring(0, pos);
			}
			tvCartName.setText(cartName.trim());
		}
		// Host carts get the "Host" badge whatever the flags say. Other carts need
		// showCustomerType true and HIDE_DISC false.
		if(item.isHostCart()){
			CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, "Host");
		}else{
			if(showCustomerType && !hideDiscriminators)
				CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, item.getBuyerType());
		}
	}
	
}
