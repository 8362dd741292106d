/*
 * Reads the cart's extra data through ContentUriCarts and parses it with Gson as an OrderPojo. It
 * builds one message line per card in the submitted payment, then shows the lines in an
 * AlertDialog titled with the name and total.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.app.AlertDialog;
import android.content.Context;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;

/**
 * Shows the card payments recorded for a cart: one line per card (its last four digits and the
 * amount charged), read from the order saved as the cart's extra data.
 */
public class OrderDetailInfo {

	public static void openCreditCart(Context context, String cartId, String name, String total) {
		StringBuilder lines = new StringBuilder();
		String extraData = new ContentUriCarts(context).getExtraData(cartId);
		// With no extra data, or no submitted payment, the dialog still opens with an empty
		// message.
		if (extraData != null) {
			OrderPojo order = new Gson().fromJson(extraData, OrderPojo.class);
			if (order.submitOrder != null && order.submitOrder.Payment != null) {
				for (Card card : order.submitOrder.Payment.Cards) {
					String number = card.Number == null ? "" : card.Number;
					// Numbers of four digits or fewer are shown whole; for example,
					// 1234567812345678 shows as **** 5678.
					String last4 = number.length() > 4 ? number.substring(number.length() - 4) : number;
					lines.append("**** ").append(last4).append("   ")
							.append(context.getString(R.string.stencil__currency_symbol))
							.append(String.format(java.util.Locale.US, " %.2f", card.Amount)).append('\n');
				}
			}
		}
		// A null name becomes an empty title start.
		String title = name == null || name.isEmpty() ? "" : name;
		// An empty or null total leaves the name alone; otherwise the title is the name, the
		// currency symbol and the total, each separated by a space.
		if (total != null && !total.isEmpty()) {
			title += " " + context.getString(R.string.stencil__currency_symbol) + " " + total;
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(lines.toString())
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
