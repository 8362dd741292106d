/*
 * Line item of an order, built from a catalog ProductItem, a CartItem or a database cursor row,
 * and copied with clone. Identity rests on text: toString joins Sku, Description and any non-empty
 * AdditionalData, and equals and hashCode both use that string. compareTo orders items by the
 * joined text of custom4 and Sku. increase and decrease move Qty by one, capped at maxQty and
 * floored at 1 for required items or 0 otherwise.
 */
package com.nordenia.networkbuilder.core.common.entity;

import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;

import java.io.Serializable;
import java.util.HashMap;

public class OrderItem implements Serializable,Comparable<OrderItem>{
	public int PackageNumber=0;
	@Expose
	public String OrderItemID;
	@Expose
	public int Delivered;
	@Expose
	public String Sku;
	@Expose
    public double Tax;
	@Expose
    public String TaxCode;
	
	@Expose
	public double QV;
	
	@Expose
	public double UV;
	@Expose
	public double PV;
	
	@Expose
	public String OrderId;
	@Expose
	public int Qty;
	@Expose
	public int AvailQty;
	@Expose
	public int BkOdrQty;
	
	 @Expose
     public String Description;
	
	 @Expose
	 public double Price;
	 @Expose
	 public double OriginPrice;
	 @Expose
	 public double PromoPrice;
	 public String ParentSKU;
	 
	 public boolean selected=false;
	 public boolean disabled=false;
	 public boolean isBackendItem=false;
	 public String custom4;
	 public String customerType;
	 public String orderType;
	 public String category;
	 public String cartId;
	 public String partyId;
	 public String catalogId;
	 public String catalogPage;
	 public String totalCart;
	 public String assetName;
	 public boolean isFeatured;
	 public boolean isRequired;
	 private int sampleLimit ;
	 @Expose
	 public String Path;
	 public String drawablePathLarge;
	 public boolean isVariant;
	 public boolean hasConflict;
	 /**
	  * Integer.MAX_VALUE leaves the quantity uncapped until a caller sets a lower value; increase
	  * stops at this value.
	  */
	 public int maxQty = Integer.MAX_VALUE;
	 public int variantsCount;	 
	 public String ProductDetail="";
	 @Expose
	 public String PromoItemId;
	 @Expose
     public HashMap AdditionalData;
	 public boolean overridePrice;
	 public String currency;
	 public boolean PromotionItem = false;
	 @Expose
	 public String ItemRewardOrPromoType;
	 public HashMap AdditionalDataExtra;
	 
	public static OrderItem getOrderByObject(ProductItem item_p){
		OrderItem obj = new OrderItem();

		obj.Sku = item_p.Sku;
		// Qty, Price and OriginPrice are parsed from strings. A non-numeric value throws
		// NumberFormatException, and a null price throws NullPointerException.
		obj.Qty = Integer.parseInt(item_p.Qty);
		obj.PV = 0d;
		obj.QV = 0d;
		obj.AvailQty = 0;
		obj.BkOdrQty = 0;
		obj.Price = Double.parseDouble(item_p.Price);
		obj.OriginPrice = Double.parseDouble(item_p.OriginPrice);
		obj.Path = item_p.Path;
		obj.Description = item_p.Description;
		// The map is assigned by reference, so a later change to it shows in both objects.
		obj.AdditionalData = item_p.AdditionalData;
		obj.overridePrice = item_p.overridePrice;
		obj.currency = item_p.currency;
		return obj;
	}
	/**
	 * Unlike the ProductItem overload, this one leaves OriginPrice at 0 and overridePrice false.
	 * basePrice must parse as a double.
	 */
	public static OrderItem getOrderByObject(CartItem item_p){
		OrderItem obj = new OrderItem();
		obj.Sku = item_p.sku;
		obj.Qty = item_p.quantity;
		obj.PV = 0d;
		obj.QV = 0d;
		obj.AvailQty = 0;
		obj.BkOdrQty = 0;
		obj.Price = Double.parseDouble(item_p.basePrice);
		obj.Path = item_p.drawablePath;
		obj.Description = item_p.description;
		obj.currency = item_p.currency;
		return obj;
	}
	public static OrderItem getOrderFromCursor(Cursor c){
		OrderItem obj = new OrderItem();

		// Reads columns by fixed position (4 description, 5 sku, 6 qty, 7 price, 8 path, 17
		// variant count). The query's column order must match, and the cursor must be on a row.
		obj.Sku = c.getString(5);
		obj.Qty = c.getInt(6);
		obj.PV = 0d;
		obj.QV = 0d;
		obj.AvailQty = 0;
		obj.BkOdrQty = 0;
		obj.Price = c.getDouble(7);
		obj.Path = c.getString(8);
		obj.Description = c.getString(4);
		obj.variantsCount=c.getInt(17);
		
		return obj;
	}
	
	
	@Override
	public int compareTo(OrderItem other) {
		int result = 0;
		// When both custom4 values are non-empty, the AdditionalData text is appended, so items
		// with the same custom4 and Sku but different AdditionalData still compare unequal.
		// Example: custom4 "A" and Sku "100" against "A" and "20" compares "A100" with "A20" and
		// sorts first, because the comparison goes character by character, not by number.
		if (custom4 != null && !custom4.isEmpty() && other.custom4 != null
				&& !other.custom4.isEmpty()) {
			String item1 = custom4 + Sku;
			String item2 = other.custom4 + other.Sku;
			if (this.AdditionalData != null)
				item1 = custom4 + Sku + this.AdditionalData.toString();
			if (other.AdditionalData != null)
				item2 = other.custom4 + other.Sku
						+ other.AdditionalData.toString();
			result = item1.compareTo(item2);
		} else {
			// A null custom4 or Sku becomes the text "null" in the key instead of throwing.
			String item1 = custom4 + Sku;
			String item2 = other.custom4 + other.Sku;
			result = item1.compareTo(item2);
		}
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		// Items are equal when their toString text matches, which keeps equals in step
		// with hashCode.
		if (!(o instanceof OrderItem))
			return false;
		return o.toString().equals(this.toString());
	}
	
	@Override
	public String toString() {
		String str = Sku + Description;
		// A null map and an empty map give the same text, so two items that differ only in that
		// way are equal.
		if(AdditionalData != null && AdditionalData.size() > 0)
			str += AdditionalData.toString();
		return str;
	}
	
	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}
	
	public boolean increase() {
		// Qty never rises past maxQty through this method. Example: with maxQty 3 and Qty 3, it
		// returns false and leaves Qty unchanged.
		if (this.Qty < this.maxQty) {
			this.Qty += 1;
			return true;
		}
		return false;
	}

	public boolean decrease() {
		// Required items stop at 1 and others at 0. Example: an isRequired item with Qty 1 returns
		// false.
		int quantity = isRequired ? 1 : 0;
		if (this.Qty > quantity) {
			this.Qty -= 1;
			return true;
		}
		return false;
	}
	
	public boolean hasVariants() {
		return variantsCount > 0;
	}
	
	@Override
	public OrderItem clone() {
		// Builds a new item field by field. PackageNumber, ParentSKU, assetName, ProductDetail,
		// isVariant, overridePrice, sampleLimit and AdditionalDataExtra keep the values a new
		// OrderItem starts with. AdditionalData is the same map as the source's, so the copy's
		// toString matches and it equals the source.
		OrderItem item = new OrderItem();
		
		item.OrderItemID = this.OrderItemID;
		item.Delivered = this.Delivered;
		item.Tax = this.Tax;
		item.TaxCode = this.TaxCode;
		item.OrderId = this.OrderId;
		item.Description = this.Description;
		item.Sku = this.Sku;
		item.Price = this.Price;
		item.Qty = this.Qty;
		item.PV = this.PV;
		item.QV = this.QV;
		item.UV = this.UV;
		
		item.AvailQty = this.AvailQty;
		item.BkOdrQty = this.BkOdrQty;
		item.Path = this.Path;
		
		item.ItemRewardOrPromoType = this.ItemRewardOrPromoType;
		item.selected = this.selected;
		item.disabled = this.disabled;
		item.isBackendItem = this.isBackendItem;
		item.custom4 = this.custom4;
		item.customerType = this.customerType;
		item.orderType = this.orderType;
		item.category = this.category;
		item.isFeatured = this.isFeatured;
		item.isRequired = this.isRequired;
		item.hasConflict = this.hasConflict;
		item.maxQty = this.maxQty;
		item.variantsCount = this.variantsCount;
		item.PromoItemId = this.PromoItemId;
		item.OriginPrice = this.OriginPrice;
		item.PromoPrice = this.PromoPrice;
		item.cartId = this.cartId;
		item.partyId = this.partyId;
		item.catalogId = this.catalogId;
		item.catalogPage = this.catalogPage;
		item.totalCart = this.totalCart;
		item.drawablePathLarge = this.drawablePathLarge;
		item.AdditionalData = this.AdditionalData;
		item.currency = this.currency;
		item.PromotionItem = this.PromotionItem;
		
		return item;
	}
	public int getSampleLimit() {
		return sampleLimit;
	}
	public void setSampleLimit(int sampleLimit) {
		this.sampleLimit = sampleLimit;
	}	
}
