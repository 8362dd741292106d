/*
 * A data holder for a checkout order, with customer identity, addresses, shipping, subtotals,
 * items, specials, rewards, promotions and response status, each field marked with Gson's @Expose.
 * updateProducts merges the item data held here into a caller's local item list by matching SKU.
 * It flags local items that cannot be filled from the available or back-order stock.
 */
package com.nordenia.partyplanning.core.checkout;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.CustomResponse;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.partyplanning.core.entity.Promotion;
import com.nordenia.partyplanning.core.entity.Reward;

import java.util.ArrayList;
import java.util.List;

public class OrderCheckOut {

	@Expose
	public Address BillingAddress;

	@Expose
	public String CorporateID;

	@Expose
	public String CustomerID;

	@Expose
	public String SponsorID;

	@Expose
	public String FirstName;

	@Expose
	public String MiddleName;

	@Expose
	public String LastName;

	@Expose
	public String OrgUnitID;

	@Expose
	public String OrgUnit;

	@Expose
	public String PriceType;

	@Expose
	public String OrderType;

	@Expose
	public String OrderID;
	
	@Expose
	public String PartyId;

	@Expose
	public String HostId;
	
	@Expose
	public Address ShippingAddress;

	@Expose
	public String ShipMethod;

	@Expose
	public String ShipMethodName;

	@Expose
	public String Email;

	@Expose
	public String Phone;
	
	@Expose
	public String Mobile;

	@Expose
	public double Subtotal;

	@Expose
	public double ModifiedSubtotal;

	@Expose
	public String CartID;

	@Expose
	public ResponseStatus ResponseStatus;

	@Expose
	public Object AdditionalData;

	@Expose
	public Warning Warning;

	@Expose
	public OrderTotal OrderTotal;
	
	@Expose
	public Consumer Customer;

	/**
	 * The lists start empty rather than null, so updateProducts can loop over OrderItems without a
	 * null check.
	 */
	@Expose
	public List<CustomResponse> CustomResponse = new ArrayList<CustomResponse>();

	@Expose
	public List<OrderItem> OrderItems = new ArrayList<OrderItem>();

	@Expose
	public List<Special> Specials = new ArrayList<Special>();

	@Expose
	public List<Reward> Rewards = new ArrayList<Reward>();
	
	@Expose
	public List<Promotion> Promotions = new ArrayList<Promotion>();
	
	/**
	 * For each local item, scans every item held here with the same Sku and copies its price,
	 * volumes and stock counts. If SKUs repeat here, the last match wins.
	 */
	public void updateProducts(List<OrderItem> ItemsLocal) {
		for (OrderItem localProduct : ItemsLocal) {
			for (OrderItem productRemote : this.OrderItems) {
				if (localProduct.Sku.equals(productRemote.Sku)) {
					localProduct.Price = productRemote.Price;
					localProduct.PV = productRemote.PV;
					// The local UV takes the remote item's QV value.
					localProduct.UV = productRemote.QV;
					localProduct.AvailQty = productRemote.AvailQty;
					localProduct.BkOdrQty = productRemote.BkOdrQty;

					// Conflict example: Qty 3 with AvailQty 2 is flagged. AvailQty 0 with BkOdrQty
					// 0 is flagged even when Qty is 0. hasConflict is only ever set to true here
					// and never cleared.
					if (localProduct.AvailQty < localProduct.Qty
							|| (localProduct.AvailQty == 0 && localProduct.BkOdrQty == 0)) {
						localProduct.hasConflict = true;
					}
				}
			};
		};
	}
	
}
