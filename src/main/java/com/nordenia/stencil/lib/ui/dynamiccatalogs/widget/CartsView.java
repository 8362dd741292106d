/*
 * Shows a cart's name, total and buyer-type strip, and can act as a drag target. Two resource
 * flags are read once when the view is built, and they decide whether set fills the strip or hides
 * it. The name is shown exactly as given.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

public class CartsView extends LinearLayout{

	private TextView tvCartName,tvTotal,tvCentsTitle,tvCents;
	/**
	 * Both flags are final and come from resources, so every call to set on one instance takes the
	 * same branch for the buyer-type strip.
	 */
	private final boolean hasPartyPlannig,hasShopFactor;
	private LinearLayout buyerTypeLinearlayout;
	
	public CartsView(Context context){
		super(context);
		inflate(context, R.layout.stencil__view_dynamiccatalog_cart, this);
		setOrientation(VERTICAL);
		tvCartName		= (TextView) findViewById(R.id.stencil__dynamic_cart_name);
		tvCentsTitle	= (TextView) findViewById(R.id.stencil__dynamic_catalog_cents);
		tvTotal			= (TextView) findViewById(R.id.stencil__dynamic_cart_total);
		tvCents			= (TextView) findViewById(R.id.stencil__dynamic_cart_total_cents);
		buyerTypeLinearlayout = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_buyer_type);
		
		hasPartyPlannig = getResources().getBoolean(R.bool.partyPlanning);
		hasShopFactor	= getResources().getBoolean(R.bool.hasShopFactor);
	}

	/**
	 * No currency text is set here; the price title only has its visibility toggled, so its text
	 * comes from the layout.
	 */
	public void set(String name,String total, boolean hidePriceCatalog, String discriminator) {
		
		String[] number = NumberUtils.getDecimalNumberParts(total);
		String price = number[0];
		String cents = number[1];
    	
		if(hidePriceCatalog){
			tvCentsTitle.setVisibility(View.GONE);
			tvTotal.setVisibility(View.GONE);
			tvCents.setVisibility(View.GONE);
		}else{
			tvCentsTitle.setVisibility(View.VISIBLE);
			tvTotal.setVisibility(View.VISIBLE);
			tvCents.setVisibility(View.VISIBLE);
			tvTotal.setText(price);
			tvCents.setText(cents);
		}
		
		

		tvCartName.setText(name);
		// If either flag is true the strip is hidden. Otherwise it is passed to CustomerTypes with
		// the discriminator, and its visibility is not changed here.
		if(hasPartyPlannig || hasShopFactor){
			buyerTypeLinearlayout.setVisibility(View.GONE);
		}else{
			CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, discriminator);
		}

	}
	
	/**
	 * Registers the listener on this whole view, so drags over any part of the cart reach it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setDragListeners(OnDragListener onDragListener){
		setOnDragListener(onDragListener);
	}
}
