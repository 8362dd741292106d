/*
 * Keeps cart rows and cart-item rows in the carts content provider in step with the lists the
 * caller edits, and sends carts out as a message. Item rows are changed through the content
 * resolver on the cart-items URI. Cart totals and the sincronized flag are written through a
 * ContentUriCarts built from the Application on each call. Totals are recomputed from the item
 * list passed in, not read back from the database.
 */
package com.nordenia.stencil.lib.core.dynamiccatalogs;

import android.app.Application;
import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.EMail;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DynamicCatalogServiceImpl implements DynamicCatalogService {

    /**
     * Appended to the ACCOUNT_CODE string resource to form the message type.
     */
    private static final String SEND_CART = "SendCart";

    private final Application application;

    @Inject
    private MessagingModuleManager messagingModuleManager;

    @Inject
    DynamicCatalogServiceImpl(Application application) {
        this.application = application;
    }

    @Override
    public void updateCartItem(String cartId, String sku, String price, String quantity) {
        ContentValues values = new ContentValues();
        values.put("unit_price", price);
        values.put("quantity", quantity);
        application.getContentResolver().update(new ContentUriCarts(application).getCartItemsUri(), values,
                "cart_id=? AND sku=?", new String[] {cartId, sku});
    }

    @Override
    public void updateCartItem(String cartId, String sku, String price, String quantity, String sincronized, List<ProductItem> items) {
        updateCartItem(cartId, sku, price, quantity);
        // Runs after the item write. The total comes from items: Price "2.5" with Qty "3" plus
        // Price "1" with Qty "2" gives "9.5".
        updateCart(cartId, total(items), sincronized);
    }

    @Override
    public void deleteCartItem(String cartId, String sku, String price, String quantity, String sincronized, List<ProductItem> items) {
        deleteItem(cartId, sku);
        // Walks backwards so that removing index i does not shift entries not yet checked. Every
        // entry with this sku is removed from the caller's list, and a null sku throws
        // NullPointerException.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (sku.equals(items.get(i).Sku)) items.remove(i);
        }
        updateCart(cartId, total(items), sincronized);
    }

    @Override
    public void deleteProductItem(String cartId, String sku, String price, String quantity, String sincronized, List<CartItem> items) {
        deleteItem(cartId, sku);
        double total = 0;
        for (CartItem item : items) {
            // items is only read here. The total sums basePrice times quantity over every entry as
            // given: "4.0"×2 plus "1.5"×1 gives "9.5".
            total += Double.parseDouble(item.basePrice) * item.quantity;
        }
        updateCart(cartId, String.valueOf(total), sincronized);
    }

    @Override
    public void updateTotalCarts(String cartId, List<ProductItem> items) {
        updateTotalCarts(cartId, total(items));
    }

    @Override
    public void updateTotalCarts(String cartId, String total) {
        ContentValues values = new ContentValues();
        values.put("total", total);
        // Writes only the total; the sincronized column keeps its value.
        new ContentUriCarts(application).update(values, "cart_id=?", new String[] {cartId});
    }

    /**
     * Sends the carts and the recipient as one message to the account's back office.
     */
    @Override
    public void sendCartInfo(List<Cart> carts, EMail email, boolean fromCatalogs) throws JSONException, LeapException {
        Gson gson = new Gson();
        JSONObject content = new JSONObject();
        // The Gson output is reparsed into org.json objects so carts and e-mail are nested JSON,
        // not quoted strings. Null carts or a null email give "null", which these constructors
        // reject with JSONException.
        content.put("Carts", new JSONArray(gson.toJson(carts)));
        content.put("EMail", new JSONObject(gson.toJson(email)));
        content.put("FromCatalogs", fromCatalogs);

        SubscriberMessageVO message = new SubscriberMessageVO();
        // The modulo keeps the millisecond clock within 32 bits before it seeds the GUID; two
        // sends in the same millisecond pass the same value.
        message.setId(new GUID(System.currentTimeMillis() % 4294967296L).toString());
        message.setMessageType(application.getString(R.string.ACCOUNT_CODE) + SEND_CART);
        message.setTtl(0);
        message.setMessageEncoding("json");
        message.setContent(content.toString());
        message.setPostedAt(new Date());
        messagingModuleManager.getMessagingService().sendMessage(message);
    }

    private void deleteItem(String cartId, String sku) {
        application.getContentResolver().delete(new ContentUriCarts(application).getCartItemsUri(),
                "cart_id=? AND sku=?", new String[] {cartId, sku});
    }

    private void updateCart(String cartId, String total, String sincronized) {
        ContentValues values = new ContentValues();
        values.put("total", total);
        // Integer.valueOf stores the flag as a number and throws NumberFormatException for null or
        // non-integer text such as "true".
        values.put("sincronized", Integer.valueOf(sincronized));
        new ContentUriCarts(application).update(values, "cart_id=?", new String[] {cartId});
    }

    private static String total(List<ProductItem> items) {
        double total = 0;
        for (ProductItem item : items) {
            // Price may be a decimal, but Qty must parse as an int, so "1.5" throws
            // NumberFormatException; an empty list gives "0.0".
            total += Double.parseDouble(item.Price) * Integer.parseInt(item.Qty);
        }
        return String.valueOf(total);
    }
}
