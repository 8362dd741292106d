/*
 * Shows the host's cart items as one checkout step. It parses the "extraData" JSON into its own
 * CheckOutPojo copy. updateCartItem and deleteCartItem first write the change to the cart items
 * content provider, matching rows by cart_id and sku. They then mirror it into the pojo's order
 * items and recompute a subtotal from the item list the caller passes in.
 */
package com.nordenia.partyplanning.ui.checkout;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.partyplanning.core.checkout.BaseFragmentCheckOut;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.ui.adapter.CartItemAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;

import java.util.Iterator;
import java.util.List;

public class PartyHostCartCheckOutHostCartFragment extends BaseFragmentCheckOut implements CartItemAdapter.OnItemSelectedListener {

	private CheckOutPojo			mPartyOrderPojo;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.party_planning_host_cart_checkout_host_cart, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// This is a separate copy, so edits made here do not reach the parent checkout's pojo.
		mPartyOrderPojo = gson.fromJson(getJsonData(), CheckOutPojo.class);
	}

	@Override
	public void OnItemAdded(CartItem cartItem, int position) {

		// Only the in-memory CartItem changes here; the content provider is not written.
		cartItem.quantity = cartItem.quantity + 1;

	}

	@Override
	public void OnItemRemoved(CartItem cartItem, int position) {

		cartItem.quantity = cartItem.quantity - 1;

	}

	public void updateCartItem(String cartId, String sku, String unitPrice, String quantity, List<CartItem> items) {

		ContentUriCarts contentUriCarts = new ContentUriCarts(getActivity());
		String itemWhere = "cart_id=? AND sku=?";
		ContentValues cv = new ContentValues();
		// Any minus sign is stripped, so a quantity of "-3" is stored as "3"; the same stripping
		// applies to the order item below.
		cv.put("quantity", quantity.replace("-", ""));
		cv.put("unit_price", unitPrice);
		getActivity().getContentResolver().update(contentUriCarts.getCartItemsUri(), cv, itemWhere,
				new String[]{cartId, sku });
		double subTotal = 0d;
		if(items != null) {
			for(CartItem cartItem : items) {
				// Each basePrice must parse as a double. For example, 12.50 × 2 plus 4.00 × 1
				// gives a subtotal of 29.00.
				subTotal += Double.parseDouble(cartItem.basePrice) * cartItem.quantity;
			}
		}

		// Every order item with a matching sku gets the new quantity. Integer.valueOf throws on
		// text that is not numeric.
		for(OrderItem orderItem: mPartyOrderPojo.Order.OrderItems) {

			if(orderItem.Sku.equals(sku)) {

				orderItem.Qty = Integer.valueOf(quantity.replace("-", ""));
			}
		}
		updateTotals(subTotal);
	}

	public void deleteCartItem(String cartId, String sku, List<CartItem> items) {

		ContentUriCarts contentUriCarts = new ContentUriCarts(getActivity());
		String itemWhere = "cart_id=? AND sku=?";
		getActivity().getContentResolver().delete(contentUriCarts.getCartItemsUri(), itemWhere,
				new String[]{cartId, sku });

		// remove from array
		for(Iterator<CartItem> iterator = items.iterator(); iterator.hasNext();){
			CartItem cartItem = iterator.next();
			if(cartItem.sku.equals(sku)){
				iterator.remove();
			}
		}

		for(Iterator<OrderItem> iterator = mPartyOrderPojo.Order.OrderItems.iterator(); iterator.hasNext();){
			OrderItem orderItem = iterator.next();
			if(orderItem.Sku.equals(sku)){
				iterator.remove();
			}
		}

		double subTotal = 0d;
		if(items != null) {
			for(CartItem cartItem : items) {
				// Items with the deleted sku are skipped, so only the remaining items count toward
				// the subtotal.
				if(!cartItem.sku.equals(sku)) {
					subTotal += Double.parseDouble(cartItem.basePrice) * cartItem.quantity;
				}
			}
		}

		updateTotals(subTotal);
	}

	private void updateTotals(double subTotal) {
	}
}
