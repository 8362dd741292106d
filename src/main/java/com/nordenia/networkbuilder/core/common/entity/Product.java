/*
 * Builds order items either from database cursor rows, read by fixed column index, or from an
 * existing OrderItem. Column 11 packs the order type and featured and required markers, separated
 * by colons. The constructor that takes a boolean also lets required items force a quantity of
 * one.
 */
package com.nordenia.networkbuilder.core.common.entity;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

public class Product extends OrderItem {

	private Product(){}
	
	
	public Product(Context cxt, Cursor cur){
		Description = cur.getString(3);
		Sku = cur.getString(5);
		Price = cur.getDouble(7);
		OriginPrice = cur.getDouble(7);	
		Path = cur.getString(8);
		// Falls back to column 18 when column 8 is null.
		if(Path == null)
			Path = cur.getString(18);
		ProductDetail = cur.getString(4);		
		category = cur.getString(16);
		customerType = cur.getString(9);
		PV= cur.getDouble(13);
		UV= cur.getDouble(12);
		custom4= cur.getString(14);		
		
		String detail = cur.getString(11);
		if (detail != null){
			// For example "X:F:R" gives orderType "X" with featured and required set, while "X"
			// alone sets only orderType; a null column leaves Qty and both flags unchanged.
			String [] pts =TextUtils.split(detail, "\\:");
			if (pts.length>1){
				isFeatured = "F".equals(pts[1]);
				isRequired = pts.length>2 && "R".equals(pts[2]);
			}
			orderType = pts[0];
			Qty = cur.getInt(6);
		}
		BkOdrQty = 0;
		AvailQty = 0;
		
		// A null or non-numeric column 15 leaves maxQty at its prior value.
		try {
			maxQty = Integer.parseInt( cur.getString(15).trim() );
		} catch (NumberFormatException | NullPointerException ex){
			//ignore
		}
		
		try {
			variantsCount = Integer.parseInt(cur.getString(17));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		try {
			catalogId = cur.getString(1);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	public Product(Context cxt, Cursor cur, boolean ignoreRequired){
		Description = cur.getString(3);
		Sku = cur.getString(5);
		Price = cur.getDouble(7);
		OriginPrice = cur.getDouble(7);	
		Path = cur.getString(8);
		if(Path == null)
			Path = cur.getString(18);
		ProductDetail = cur.getString(4);		
		category = cur.getString(16);
		customerType = cur.getString(9);
		PV= cur.getDouble(13);
		UV= cur.getDouble(12);
		custom4= cur.getString(14);		
		
		String detail = cur.getString(11);
		if (detail != null){
			String [] pts =TextUtils.split(detail, "\\:");
			if (pts.length>1){
				isFeatured = "F".equals(pts[1]);
				isRequired = pts.length>2 && "R".equals(pts[2]);
			}
			orderType = pts[0];
			// Required items start at quantity 1 unless ignoreRequired is set, e.g. "X:N:R" with
			// ignoreRequired false gives Qty 1 whatever column 6 holds.
			if (isRequired && !ignoreRequired){
				Qty =1;
			} else {
				Qty = cur.getInt(6);
			}
		}
		BkOdrQty = 0;
		AvailQty = 0;
		
		try {
			String maxAmountText = cur.getString(15);
			// Empty text is skipped before parsing, so it never reaches Integer.parseInt.
			if (!(maxAmountText==null || maxAmountText.isEmpty())) {
				maxQty = Integer.parseInt( cur.getString(15).trim() );
			}
		} catch (NumberFormatException | NullPointerException ex){
			//ignore
		}
		
		try {
			variantsCount = Integer.parseInt(cur.getString(17));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		try {
			catalogId = cur.getString(1);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}	
	

	
	/**
	 * Copies only identity, quantity, price and volume fields into a fresh Product; UV takes the
	 * source's QV.
	 */
	public static Product convertTo(OrderItem product) {
    	Product p = new Product();
    			
		p.Sku = product.Sku;
		p.Description = product.Description;
		p.Qty = product.Qty;
		p.Price = product.Price;
		p.PV = product.PV;
		p.UV = product.QV;
		p.AvailQty = product.AvailQty;
		p.BkOdrQty = product.BkOdrQty;
    		
    	return p;
    }
	/**
	 * Returns this same instance, not a copy.
	 */
	public OrderItem createOrderItem() {
		return this;
	}
	
	
}
