/*
 * Turns rows from the cart-items content provider into CartItem objects. getCartItems queries by
 * cart id and hands the cursor to getListWithCursor, which builds one item per row through
 * initWithCursor and closes the cursor.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import android.app.Activity;
import android.database.Cursor;

import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;

import java.util.ArrayList;
import java.util.List;

public class CartItem {

	public String sku;
	
	public String description;
	
	public int quantity;
	
	public String basePrice;
	
	public String drawablePath;
	
	public String discriminator;
	
	public String catalogId;
	
	public String name;
	
	public String currency;
	
	public String uom;
	
	public String catalogPage;
	
	public int BkOdrQty;
	
	public long cartId;
	
	/**
	 * Reads fixed column positions 1, 2, 4, 5, 6, 7 and 8, so the cursor's column order must match
	 * CartItemsQuery.PROJECTION. catalogId, name, currency, uom, catalogPage and cartId are never
	 * set here and keep their defaults.
	 */
	public static CartItem initWithCursor(Cursor cursor){
		
		CartItem item = new CartItem();
		
		item.sku=cursor.getString(5);
		item.basePrice=cursor.getString(4);
		item.description=cursor.getString(1);
		item.quantity=cursor.getInt(2);
		item.drawablePath=cursor.getString(6);
		item.discriminator=cursor.getString(7);
		item.BkOdrQty = cursor.getInt(8);
		
		return item;
		
	}
	
	/**
	 * Reads forward with moveToNext from the cursor's current position, so a fresh cursor yields
	 * every row. The cursor is closed before returning and must not be used afterwards.
	 */
	public static List<CartItem> getListWithCursor(Cursor cursor){
		List<CartItem> list = new ArrayList<CartItem>();
		while(cursor.moveToNext()){
			list.add(CartItem.initWithCursor(cursor));
		}
		
		
		cursor.close();
		
		
		return list;
	}

	public static List<CartItem> getCartItems(final String orderSequenceId, Activity activity) {
		
		final StencilContentUri stencilContentUri = new StencilContentUri(activity);
	    // Filters on cart_id through a bound argument; String.valueOf turns a null id into the
	    // text "null".
	    String selectionClause = "cart_id=?";
		Cursor cursor = activity.getContentResolver().query(stencilContentUri.getCartItemsUri(), CartItemsQuery.PROJECTION, selectionClause, new String[]{String.valueOf(orderSequenceId)}, null);
		
		
		return CartItem.getListWithCursor(cursor);
		
	}
	
}
