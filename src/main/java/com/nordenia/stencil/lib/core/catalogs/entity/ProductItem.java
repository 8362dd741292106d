/*
 * Product line built through one of two factories, since the constructor is private.
 * initWithCursor reads a provider row and initFromObject copies an OrderItem.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import android.database.Cursor;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;

import java.util.HashMap;

public class ProductItem {

    private int maxQty = Integer.MAX_VALUE;

	public String Description;
	public String Path;
	public String OriginPrice;
	public String Price;
	public String Sku;
	public String Qty;
	public String customerType;
	public String catalogId;


	public HashMap AdditionalData;
	public HashMap AdditionalDataExtra;

	public boolean overridePrice;

    public String drawablePathLarge;
    public String currency;

	private ProductItem() {}

	/**
	 * Reads columns 1 to 7, 9 and 10, and skips column 8. AdditionalData, AdditionalDataExtra,
	 * currency and overridePrice keep their defaults.
	 */
	public static ProductItem initWithCursor(Cursor cursor) {
		final ProductItem productItem = new ProductItem();
		productItem.Description = cursor.getString(1);
		productItem.Path 		= cursor.getString(6);
		productItem.OriginPrice = cursor.getString(3);
		productItem.Price 		= cursor.getString(4);	
		productItem.Sku			= cursor.getString(5);
		productItem.Qty			= cursor.getString(2);
		productItem.customerType = cursor.getString(7);
		productItem.catalogId 	= cursor.getString(9);
        productItem.drawablePathLarge = cursor.getString(10);

		return productItem;

	}

	/**
	 * Qty and Price are turned into text with String.valueOf. The two HashMaps are assigned by
	 * reference, so they stay shared with the OrderItem. OriginPrice, customerType, catalogId and
	 * drawablePathLarge stay null.
	 */
	public static ProductItem initFromObject(OrderItem orderItem) {
        ProductItem productItem = new ProductItem();

        productItem.Sku = orderItem.Sku;
        productItem.Qty = String.valueOf(orderItem.Qty);
        productItem.Price = String.valueOf(orderItem.Price);
        productItem.Path = orderItem.Path;
        productItem.Description = orderItem.Description;
        productItem.AdditionalData = orderItem.AdditionalData;
        productItem.AdditionalDataExtra = orderItem.AdditionalDataExtra;
        productItem.currency = orderItem.currency;
        
        return productItem;
	}


}
