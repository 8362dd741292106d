/*
 * Builds the JSON request bodies for the checkout flow, either from cart items or from a
 * CheckOutPojo. The two cart builders assemble Gson JsonObject trees by hand and compute a
 * subtotal from item prices. The order builders fill entity objects (totals, conciliate, void,
 * submit and address verification) and serialize them with Gson. Every order builder reads
 * data.partyId, where "0" selects the single-order type and any other value selects the
 * party-order type. getSubmitOrder writes into data.submitOrder and creates any missing parts, so
 * repeated calls reuse and alter the same SubmitOrder.
 */
package com.nordenia.partyplanning.core.checkout;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nordenia.gateway.optimal.entity.Response;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Cash;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.partyplanning.core.checkout.adapter.CheckOutCardInfoAdapter;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Addresses;
import com.nordenia.partyplanning.core.entity.ConciliateOrder;
import com.nordenia.partyplanning.core.entity.VerifyAddresses;
import com.nordenia.partyplanning.core.entity.VoidOrder;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JsonExtraData {
	/**
	 * These are the top-level keys of the hand-built cart bodies, next to the Order and totals
	 * objects.
	 */
	public static final String PARTY_ID = "partyId";
	public static final String CART_ID = "cartId";
	
	/**
	 * The keys below name fields in the cart JSON. ORDER_TYPE and ORDER_TYPE_PARTY are instead
	 * values for OrderType, chosen by whether partyId is "0".
	 */
	public static final String TOTALS = "totals";
	public static final String ORDER = "Order";
	public static final String ITEMS = "OrderItems";
	public static final String NAME = "Name";
	public static final String SKU = "Sku";
	public static final String DESCRIPTION = "Description";
	public static final String QUANTITY = "Qty";
	public static final String PV = "PV";
	public static final String PATH = "Path";
	public static final String AVAILQTY = "AvailQty";
	public static final String QV = "QV";
	public static final String BKODRQTY = "BkOdrQty";
	public static final String PRICE = "Price";
	public static final String ORIGIN_PRICE = "OriginPrice";
	public static final String SUBTOTAL = "subtotal";
	public static final String TOTAL = "total";
	public static final String ORDER_TYPE = "SingleOrder";
	public static final String ORDER_TYPE_PARTY = "PartyOrder";
	
	
	/**
	 * Builds a cart body for a list of catalog items; the context is not read. Each item's Price,
	 * Qty and OriginPrice must be numeric strings, because Double.parseDouble throws on anything
	 * else, including null.
	 */
	public static String getJsonItems(Context context,
									  List<ProductItem> items, 
									  String partyId, 
									  String cartId) {
		
		JsonObject json = new JsonObject();
		json.addProperty(PARTY_ID, partyId);
		json.addProperty(CART_ID, cartId);
		
			JsonObject orderJson = new JsonObject();
		
				double subTotal = 0.0;
				JsonArray orderItemsJsonArray = new JsonArray();
				
				// A null list gives an empty OrderItems array and a subtotal of 0.0.
				if (items != null) {
					Iterator<ProductItem> iterator = items.iterator();
					while (iterator.hasNext()) {
						ProductItem cartItem = iterator.next();
						JsonObject orderItemJson = new JsonObject();
						orderItemJson.addProperty(SKU, cartItem.Sku);
						// Qty is written as the item's string, while Price and OriginPrice are
						// written as parsed numbers.
						orderItemJson.addProperty(QUANTITY, cartItem.Qty);
						orderItemJson.addProperty(DESCRIPTION, cartItem.Description);
						// Name repeats the description; the item supplies no separate name.
						orderItemJson.addProperty(NAME, cartItem.Description);
						// PV, AvailQty, QV and BkOdrQty are always sent as 0 from this builder.
						orderItemJson.addProperty(PV, 0);
						orderItemJson.addProperty(AVAILQTY, 0);
						orderItemJson.addProperty(QV, 0);
						orderItemJson.addProperty(BKODRQTY, 0);
						orderItemJson.addProperty(PRICE, Double.parseDouble(cartItem.Price));
						// An OriginPrice that parses to 0 is replaced by Price. The replacement is
						// written into the caller's ProductItem, so the passed list is changed as
						// a side effect.
						if (Double.parseDouble(cartItem.OriginPrice) == 0.0) {
							cartItem.OriginPrice = cartItem.Price;
						}
						orderItemJson.addProperty(ORIGIN_PRICE, Double.parseDouble(cartItem.OriginPrice));
						orderItemJson.addProperty(PATH, cartItem.Path);
						orderItemsJsonArray.add(orderItemJson);
						
						double price = Double.parseDouble(cartItem.Price);
						double qty = Double.parseDouble(cartItem.Qty);
						
						// The subtotal sums qty × price over the items. For example, Qty "2" at
						// Price "3.50" plus Qty "1" at Price "4" gives 7.0 + 4.0 = 11.0.
						subTotal += (qty * price);
					}
				}
				orderJson.add(ITEMS, orderItemsJsonArray);
			
			json.add(ORDER, orderJson);
			
			JsonObject totalsJson = new JsonObject();
			// total is always 0.0 here; only the subtotal is computed on this side.
			totalsJson.addProperty(TOTAL, 0.0);
			totalsJson.addProperty(SUBTOTAL, subTotal);
			
			json.add(TOTALS, totalsJson);
		
		return json.toString();
	}
	
	/**
	 * One-item cart body with Qty fixed at 1, so the subtotal equals the item price. A null item
	 * gives an empty array and a subtotal of 0. No Name or OriginPrice is sent. The cart's item
	 * list (Items) holds the same item, as addItemCart keeps it for later items.
	 */
	public static String getJsonCartNew(OrderItem itemCatalog,
										String partyId, 
										String cartId) {
		JsonObject json = new JsonObject();
		json.addProperty(PARTY_ID, partyId);
		json.addProperty(CART_ID, cartId);
	
			JsonObject orderJson = new JsonObject();
		
				double subTotal = 0.0;
				JsonArray orderItemsJsonArray = new JsonArray();
				
				if (itemCatalog != null) {
					JsonObject orderItemJson = new JsonObject();
					orderItemJson.addProperty(SKU, itemCatalog.Sku);
					orderItemJson.addProperty(DESCRIPTION, itemCatalog.Description);
					orderItemJson.addProperty(QUANTITY, 1);
					orderItemJson.addProperty(PV, 0);
					orderItemJson.addProperty(AVAILQTY, 0);
					orderItemJson.addProperty(QV, 0);
					orderItemJson.addProperty(BKODRQTY, 0);
					// OrderItem.Price is already numeric, so it is written without parsing, unlike
					// ProductItem.
					orderItemJson.addProperty(PRICE, itemCatalog.Price);
					orderItemJson.addProperty(PATH, itemCatalog.Path);
					orderItemsJsonArray.add(orderItemJson);
					
					subTotal = itemCatalog.Price;
				}
				orderJson.add(ITEMS, orderItemsJsonArray);
			
			json.add(ORDER, orderJson);
			json.add("Items", orderItemsJsonArray);
			
			JsonObject totalsJson = new JsonObject();
			totalsJson.addProperty(TOTAL, 0.0);
			totalsJson.addProperty(SUBTOTAL, subTotal);
			
			json.add(TOTALS, totalsJson);
			
		
		return json.toString();
	}
	
	/**
	 * Maps the checkout data onto a CheckOutTotals and serializes it. data.Order, data.Customer
	 * and data.submitOrder must all be non-null, because none of them is checked here. HostId
	 * comes from data.hostId, not from the customer.
	 */
	public static String getJsonTotals(CheckOutPojo data) {
		
		CheckOutTotals checkOutTotals = new CheckOutTotals();
		//0 not party
		if (data.partyId.equals("0")) {
			// CartId is set only for non-party orders. For party orders it keeps whatever default
			// CheckOutTotals gives it.
			checkOutTotals.CartId = data.Order.CartID;
		}
		checkOutTotals.OrderId = data.Order.OrderID;
		checkOutTotals.CorporateId = data.Customer.EnrollerID;
		checkOutTotals.OrderType = (data.partyId.equals("0") ? ORDER_TYPE : ORDER_TYPE_PARTY);
		checkOutTotals.PartyId = data.partyId;
		checkOutTotals.HostId = data.hostId;
		checkOutTotals.ShipMethod = data.ShipMethod;
		checkOutTotals.PriceType = data.Customer.MemberType;
		checkOutTotals.Customer = data.Customer;
		checkOutTotals.BillAddress = data.Customer.BillAddress;
		checkOutTotals.ShipAddress = data.Customer.ShipAddress;
		checkOutTotals.Donations = data.Donations;
		checkOutTotals.Items = data.Order.OrderItems;
		checkOutTotals.Specials = data.Order.Specials;
		checkOutTotals.OrgUnit = data.Customer.OrgUnit;
		
		// Booking is copied only when the submit order carries one.
		if (data.submitOrder.Booking != null) {
			checkOutTotals.Booking = data.submitOrder.Booking;	
		}
		
		Gson gson = new Gson();
		return  gson.toJson(checkOutTotals);
	}
	
	/**
	 * Unlike the totals body, CorporateId here takes the customer's MemberId, the same value as
	 * CustomerId. A null Customer leaves the customer's fields out.
	 */
	public static String getJsonConciliateOrder(CheckOutPojo data) {
		// Only Customer is null-checked; data.Order and data.partyId must be present.
		ConciliateOrder conciliateOrder = new ConciliateOrder();
		conciliateOrder.OrderId = data.Order.OrderID;
		conciliateOrder.CorporateId = data.Customer != null ? data.Customer.MemberId : null;
		conciliateOrder.OrderType = (data.partyId.equals("0") ? ORDER_TYPE : ORDER_TYPE_PARTY);
		conciliateOrder.PartyId = data.partyId;
		conciliateOrder.CustomerId = data.Customer != null ? data.Customer.MemberId : null;
		conciliateOrder.ShipMethod = data.ShipMethod;
		conciliateOrder.PriceType = data.Customer != null ? data.Customer.MemberType : null;
		conciliateOrder.BillAddress = data.Customer != null ? data.Customer.BillAddress : null;
		conciliateOrder.ShipAddress = data.Customer != null ? data.Customer.ShipAddress : null;
		conciliateOrder.Items = data.Order.OrderItems;
		conciliateOrder.Specials = data.Order.Specials;
		conciliateOrder.Rewards = data.Order.Rewards;
		conciliateOrder.OrgUnit = data.Customer != null ? data.Customer.OrgUnit : null;
		conciliateOrder.ApplyCredits = data.ApplyCredits;
		conciliateOrder.AutoshipCart = data.AutoshipCart;
		
		if (data.Customer != null) {
			conciliateOrder.Customer = data.Customer;
		}
		
		
		
		
		Gson gson = new Gson();
		return  gson.toJson(conciliateOrder);
	}
	
	public static String getJsonVoidOrder(CheckOutPojo data) {
		// Sends only the order id, corporate id, order type and party id. When Customer is null,
		// CorporateId falls back to an empty string, whereas the conciliate body uses null.
		VoidOrder voidOrder = new VoidOrder();
		voidOrder.OrderId = data.Order.OrderID;
		voidOrder.CorporateId = data.Customer != null ? data.Customer.EnrollerID : "";
		voidOrder.OrderType = (data.partyId.equals("0") ? ORDER_TYPE : ORDER_TYPE_PARTY);
		voidOrder.PartyId = data.partyId;
		
		Gson gson = new Gson();
		return  gson.toJson(voidOrder);
	}
	
	/**
	 * Fills data.submitOrder in place and returns its JSON. data.Order and data.Customer must be
	 * non-null. The adapter's cards become the payment cards.
	 */
	public static String getSubmitOrder(CheckOutPojo data,
										CheckOutCardInfoAdapter mCardInfoAdapter,
										List<Response> mResponsesAuth) {
		if (data.submitOrder == null) {
			data.submitOrder = new SubmitOrder();
		}
		
		if (data.submitOrder.Payment == null) {
			data.submitOrder.Payment = new Payment();
		}
		
		if (data.submitOrder.Payment.Cash == null) {
			data.submitOrder.Payment.Cash = new Cash();
		}
		
		
		List<Card> mCards = new ArrayList<Card>();
    	// Cards keep the adapter's order. When any auth responses exist, card i takes the id of
    	// response i as CapturedResult, so both lists must be in the same order.
    	for (int i = 0; i < mCardInfoAdapter.getCards().size(); i++) {
    		Card card = mCardInfoAdapter.getCards().get(i);
    		if (mResponsesAuth.size() > 0) {
    			card.CapturedResult = mResponsesAuth.get(i).id;
    		}
    		mCards.add(card);
    	}
    	
    	// This replaces any card list left from an earlier call.
    	data.submitOrder.Payment.Cards = mCards;
    	

		data.submitOrder.CartId = data.Order.CartID;
		data.submitOrder.OrderId = data.Order.OrderID;
		data.submitOrder.CorporateId = data.Customer.EnrollerID;
		//0 not party
		data.submitOrder.OrderType = (data.partyId.equals("0") ? ORDER_TYPE : ORDER_TYPE_PARTY);
		data.submitOrder.PartyId = data.partyId;
		
		// HostId here is the customer's MemberId, not data.hostId as in the totals body.
		data.submitOrder.HostId = data.Customer.MemberId;
		data.submitOrder.ShipMethod = data.ShipMethod;
		data.submitOrder.PriceType = data.Customer.MemberType;
		data.submitOrder.OrgUnit = data.Customer.OrgUnit;
		
		data.submitOrder.Customer = data.Customer;
		data.submitOrder.BillAddress = data.Customer.BillAddress;
		data.submitOrder.ShipAddress = data.Customer.ShipAddress;
		data.submitOrder.Items = data.Order.OrderItems;
		
		Gson gson = new Gson();
		return  gson.toJson(data.submitOrder);
	}
	
	/**
	 * Customer must be non-null. The ship address is always set; the bill address is set only when
	 * it is present.
	 */
	public static String getJsonAddress(CheckOutPojo data) {
		VerifyAddresses verifyAddress = new VerifyAddresses();
		
		verifyAddress.Addresses = new Addresses();
		verifyAddress.Addresses.ShipAddress = data.Customer.ShipAddress;
		if (data.Customer.BillAddress != null) {
			verifyAddress.Addresses.BillAddress = data.Customer.BillAddress;
		}
		
		Gson gson = new Gson();
		return  gson.toJson(verifyAddress);
	}
}
