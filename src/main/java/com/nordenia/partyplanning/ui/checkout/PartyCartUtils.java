/*
 * Reads party and cart data from the app's content provider and turns it into JSON or objects for
 * the checkout screens. Party and cart rows store a JSON document in a fixed column (6 for
 * parties, 9 for carts), which Gson maps back to PartyPojo or CheckOutPojo. getJsonItems combines
 * the host cart items from getHostCartItems into an order payload with a computed subtotal.
 */
package com.nordenia.partyplanning.ui.checkout;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;

import java.util.List;

public class PartyCartUtils {


    public static Consumer getHostData(String partyId, String cartId, String subscriberId, Context context) {

        // Returned as is when no party row matches, so callers get an empty Consumer rather than
        // null.
        Consumer host = new Consumer();

        StencilContentUri contentUri = new StencilContentUri(context);
        String whereClause = "subscriber_id=? AND party_id=?";

        Cursor cursor = context.getContentResolver().query(contentUri.getPartiesUri(),
                PartyQuery.PROJECTION, whereClause, new String[]{subscriberId, partyId}, null);
        if (cursor != null) {
            // If several rows match, the last one wins.
            while (cursor.moveToNext()) {
                PartyPojo partyData = new Gson().fromJson(cursor.getString(6), PartyPojo.class);
                host = partyData.Host;
                // The host's cart id comes from the stored party JSON, not from the cartId
                // parameter.
                host.cartId = partyData.hostCartId;
            }
            cursor.close();
        }

        return host;
    }


    public static List<CartItem> getHostCartItems(String cartId, Context mActivity) {
        StencilContentUri contentUri = new StencilContentUri(mActivity);
        String whereClause = "cart_id=?";

        Cursor c = mActivity.getContentResolver().query(contentUri.getCartItemsUri(), CartItemsQuery.PROJECTION,
                whereClause, new String[]{String.valueOf(cartId)}, null);

        // The cursor is handed to CartItem.getListWithCursor, which is responsible for reading it.
        return CartItem.getListWithCursor(c);
    }

    /**
     * Builds a payload with partyId, cartId, Order.OrderItems (one object per cart item) and
     * TOTALS, in which total is always 0.0 and subtotal is computed from the items.
     */
    public static String getJsonItems(Context context, String partyId, String partyCartId) {

        List<CartItem> cartList = getHostCartItems(partyCartId, context);

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("partyId", partyId);
        jsonObject.addProperty("cartId", partyCartId);

        JsonObject jsonOrderObject = new JsonObject();

        JsonArray orderItemsJsonArray = new JsonArray();

        double subtotal = 0.0;
        for (CartItem cartItem : cartList) {

            JsonObject orderItemsJsonObject = new JsonObject();

            orderItemsJsonObject.addProperty("Sku", cartItem.sku);
            orderItemsJsonObject.addProperty("Qty", cartItem.quantity);
            // PV, AvailQty, QV and BkOdrQty are sent as fixed zeros.
            orderItemsJsonObject.addProperty("PV", 0);
            orderItemsJsonObject.addProperty("AvailQty", 0);
            orderItemsJsonObject.addProperty("QV", 0);
            orderItemsJsonObject.addProperty("BkOdrQty", 0);
            // basePrice is a string, and one that is not numeric makes Double.parseDouble throw
            // NumberFormatException, which aborts the whole payload.
            orderItemsJsonObject.addProperty("Price", Double.parseDouble(cartItem.basePrice));
            orderItemsJsonObject.addProperty("Description", cartItem.description);
            orderItemsJsonObject.addProperty("Path", cartItem.drawablePath);
            orderItemsJsonArray.add(orderItemsJsonObject);

            // Example: two items at "4.50" and one at "10" give 2 * 4.5 + 1 * 10 = 19.0. With an
            // empty cart the subtotal stays 0.0.
            subtotal += cartItem.quantity * Double.parseDouble(cartItem.basePrice);

        }
        jsonOrderObject.add("OrderItems", orderItemsJsonArray);
        jsonObject.add("Order", jsonOrderObject);

        JsonObject totalJsonObject = new JsonObject();
        totalJsonObject.addProperty("total", 0.0);
        totalJsonObject.addProperty("subtotal",
                subtotal);

        jsonObject.add("TOTALS", totalJsonObject);

        return jsonObject.toString();
    }


    /**
     * Reads the checkout data stored for the given cart.
     *
     * @param context
     */
    public static CheckOutPojo getPartyClosedData(Context context, String cartId) {
        StencilContentUri contentUri = new StencilContentUri(context);
        String whereClause = "cart_id=?";

        // Returned as is when no cart row matches, so the caller gets an empty CheckOutPojo.
        CheckOutPojo partyPojo = new CheckOutPojo();

        Cursor cursor = context.getContentResolver().query(contentUri.getCartsUri(),
                CartsQuery.PROJECTION, whereClause, new String[]{cartId}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // When several rows match, the last one overwrites the earlier results.
                partyPojo = new Gson().fromJson(cursor.getString(9), CheckOutPojo.class);
            }
            cursor.close();
        }

        return partyPojo;
    }
}
