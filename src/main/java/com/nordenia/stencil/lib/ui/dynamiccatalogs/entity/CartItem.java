/*
 * Builds a cart value object from a carts row read by CartsQuery.PROJECTION indexes, either from a
 * cursor the caller has already positioned or by querying the carts content URI for one cart id.
 * Host carts get the buyer type "Host"; others take the stored buyerType column. The item keeps a
 * reference to the source cursor, which the caller still owns and may move or close.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.entity;

import android.content.Context;
import android.database.Cursor;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;

public class CartItem {
    /**
     * Each flag counts as set only when its integer column equals 1; any other value, including 0,
     * reads as false.
     */
    private static final int MYSHOPPING_CART = 1;
    private static final int HOST_CART = 1;
    String id;
    String name;
    String total;
    String buyerType;
    boolean isHostCart;
    boolean isMyShoppingCart;
    Cursor cursor;

    /**
     * Returns null when the cursor is closed; otherwise reads the current row without moving the
     * cursor and keeps the stored name as is.
     */
    public static CartItem initWithCursor(Cursor cursor) {
        CartItem cartItem = new CartItem();
        if (!cursor.isClosed()) {
            cartItem.setId(cursor.getString(CartsQuery.CARTID));
            cartItem.setName(cursor.getString(CartsQuery.NAME));
            cartItem.setTotal(cursor.getString(CartsQuery.TOTAL));
            cartItem.setHostCart(cursor.getInt(CartsQuery.IS_HOST) == HOST_CART);
            cartItem.isMyShoppingCart = (cursor.getInt(CartsQuery.IS_MYSHOPPING_CART) == MYSHOPPING_CART);
            // IS_HOST is read a second time here, so a host cart's buyer type comes out as "Host"
            // whatever the buyerType column holds.
            int buyerTypeNumber = cursor.getInt(CartsQuery.IS_HOST);
            if (buyerTypeNumber == HOST_CART) {
                cartItem.setBuyerType("Host");
            } else {
                cartItem.setBuyerType(cursor.getString(CartsQuery.BUYERTYPE));
            }
            cartItem.setCursor(cursor);
        } else {
            cartItem = null;
        }

        return cartItem;
    }

    /**
     * Same as the one-argument form, except that the user's own shopping cart takes its name from
     * the stencil__shopping_cart string resource instead of the stored name.
     */
    public static CartItem initWithCursor(Cursor cursor, Context context) {
        CartItem cartItem = new CartItem();
        if (!cursor.isClosed()) {
            cartItem.setId(cursor.getString(CartsQuery.CARTID));
            cartItem.setName(cursor.getString(CartsQuery.NAME));
            cartItem.setTotal(cursor.getString(CartsQuery.TOTAL));
            cartItem.setHostCart(cursor.getInt(CartsQuery.IS_HOST) == HOST_CART);
            cartItem.isMyShoppingCart = (cursor.getInt(CartsQuery.IS_MYSHOPPING_CART) == MYSHOPPING_CART);
            if (cartItem.isMyShoppingCart()) {
                cartItem.setName(context.getResources().getString(R.string.stencil__shopping_cart));
            }
            int buyerTypeNumber = cursor.getInt(CartsQuery.IS_HOST);
            if (buyerTypeNumber == HOST_CART) {
                cartItem.setBuyerType("Host");
            } else {
                cartItem.setBuyerType(cursor.getString(CartsQuery.BUYERTYPE));
            }
            cartItem.setCursor(cursor);
        } else {
            cartItem = null;
        }

        return cartItem;
    }

    /**
     * @param cartId  the id cart
     * @param context the context
     * @return the cartItem
     */
    public static CartItem initWithId(String cartId, Context context) {
        // Example: for cartId "42" the selection binds cart_id=? to "42"; the loop walks every
        // matching row, so when several rows match, the last one read wins, and a row that throws
        // a RuntimeException is printed and skipped, leaving the earlier result.
        StencilContentUri contentUri = new StencilContentUri(context);
        String selection = "cart_id=?";
        Cursor cursor = context.getContentResolver().query(contentUri.getCartsUri(),
                CartsQuery.PROJECTION, selection, new String[]{cartId}, null);
        CartItem cartItem = null;
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                try {
                    cartItem = initWithCursor(cursor, context);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns null when the query gives no cursor or no rows; the cursor is closed here, so
        // getCursor on the returned item refers to a closed cursor.
        if (cursor != null) {
            cursor.close();
        }
        return cartItem;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getBuyerType() {
        return buyerType;
    }

    public void setBuyerType(String buyerType) {
        this.buyerType = buyerType;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean isHostCart() {
        return isHostCart;
    }

    public void setHostCart(boolean hostCart) {
        isHostCart = hostCart;
    }

    public boolean isMyShoppingCart() {
        return isMyShoppingCart;
    }
}
