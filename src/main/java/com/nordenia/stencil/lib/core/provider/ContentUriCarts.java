/*
 * Wraps a ContentResolver with helpers for shopping carts, their items, parties and catalog
 * assets, using URIs supplied by StencilContentUri. Most cart lookups select by cart_id on
 * cartsUri with CartsQuery.PROJECTION and read only the first matching row at fixed column
 * positions. When nothing matches, they return a default such as 0, false, null or an empty
 * string. Writes through update, insert, delete and updateByCartId notify observers of cartsUri
 * after the change. Status bits are kept by a read-modify-write in which getStatusFlags feeds
 * setFlag. Cart-item, party and asset queries go straight to their own URIs through the resolver.
 */
package com.nordenia.stencil.lib.core.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.PartyItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContentUriCarts {

    /**
     * The resolver is held weakly, and every method dereferences it again with get() at the moment
     * of the call.
     */
    private final WeakReference<ContentResolver> reference;
    private final Uri cartsUri;
    private final Uri cartItemsUri;
    private final Uri partyUri;
    private final Uri assetUri;
    StencilContentUri stencilContent;

    public ContentUriCarts(Context context) {
        reference = new WeakReference<>(context.getContentResolver());
        stencilContent = new StencilContentUri(context);
        cartsUri = stencilContent.getCartsUri();
        cartItemsUri = stencilContent.getCartItemsUri();
        partyUri = stencilContent.getPartiesUri();
        assetUri = stencilContent.getAssetUri();
    }

    // carts status
    public int getStatusFlags(String cartId) {
        String selection = "cart_id=? ";
        String args[] = {cartId};

        // Reads the integer at column 7 of the first matching row. A missing cart gives 0, meaning
        // no bits set. setFlag builds its new value from this result.
        Cursor cursor = query(CartsQuery.PROJECTION, selection, args, null);
        int flags = 0;
        if (cursor.moveToNext()) {
            flags = cursor.getInt(7);
        }
        cursor.close();
        return flags;
    }

    public boolean isBloquedCart(String cartId) {
        String selection = "cart_id=? ";
        String args[] = {cartId};

        Cursor cursor = query(CartsQuery.PROJECTION, selection, args, null);
        boolean blocked = false;
        if (cursor.moveToNext()) {
            // Only the exact value 1 counts as blocked; 0, 2 or any other value gives false.
            int value = cursor.getInt(14);
            blocked = value == 1;
        }
        cursor.close();
        return blocked;
    }


    public double getTotal(String cartId) {
        String selection = "cart_id=?";
        String args[] = {cartId};

        Cursor cursor = query(CartsQuery.PROJECTION, selection, args, null);
        String totalGerenal = "0";
        if (cursor.moveToNext()) {
            // The total is held as text, and updateTotalCart writes it with String.valueOf. For
            // example, 12.5 is stored as "12.5" and parsed back to 12.5, and a missing cart keeps
            // "0", which gives 0.0.
            totalGerenal = cursor.getString(4);
        }
        cursor.close();

        return Double.parseDouble(totalGerenal);
    }

    public boolean isValidProductInCart(String cartId, String discriminator) {
        boolean response = true;
        // String.split takes a regex, so the pipe is wrapped in a character class to match it
        // literally. A bare "|" would split between every character. For example,
        // "retail|wholesale" gives two entries.
        String[] list = discriminator.split("[|]");
        List<String> discriminators = Arrays.asList(list);
        final String[] PROJECTION = {"carts.cart_id", "carts.buyerType"};
        String selection = "cart_id=? ";
        String args[] = {cartId};
        Cursor cursor = query(PROJECTION, selection, args, null);
        String buyerType = null;
        if (cursor.moveToNext()) {
            buyerType = cursor.getString(1);
        }
        if (cursor != null) {
            cursor.close();
        }
        // The buyer type must equal one of the pipe-separated entries exactly. A cart that is not
        // found, or has no buyer type, is never valid.
        if (buyerType == null || !discriminators.contains(buyerType)) {
            response = false;
        }

        return response;
    }

    public int setExtraData(String cartId, String extraData) {

        ContentValues valuesCard = new ContentValues();
        valuesCard.put("extra_data", extraData);
        // Returns the number of rows changed. Because the write goes through update, observers of
        // cartsUri are notified.
        return update(valuesCard, "cart_id=?", new String[]{cartId});
    }

    public String getExtraData(String cartId) {
        String selection = "cart_id=? ";
        String args[] = {cartId};
        Cursor cursor = query(CartsQuery.PROJECTION, selection, args, null);
        String extra_data = null;
        if (cursor != null && cursor.moveToNext()) {
            // Column 9 holds the extra data text, which updatePartyIdCarts parses as a
            // CheckOutPojo.
            extra_data = cursor.getString(9);
        }
        if (cursor != null) cursor.close();

        // an empty JSON object counts as no extra data
        if (extra_data != null && extra_data.equals("{}")) {
            extra_data = null;
        }
        return extra_data;
    }

    /**
     * Only non-host carts of the party (is_host=0) are rewritten. Each cart's extra_data is parsed
     * as CheckOutPojo, gets the new party and host ids and is saved back; a cart without extra
     * data is left as it is. Each save notifies observers separately.
     */
    public void updatePartyIdCarts(String partyId, String hostId) {
        String selection = "party_id=? AND " +
                "is_host=? ";
        // Selection arguments are always strings, so the is_host value is passed as "0".
        String args[] = {partyId, "0"};
        Cursor cursor = query(CartsQuery.PROJECTION, selection, args, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String extra_data = cursor.getString(9);
                String cart_id = cursor.getString(1);
                // Gson returns null for null input, and the check below skips such carts.
                CheckOutPojo checkOutPojo = new Gson().fromJson(extra_data, CheckOutPojo.class);
                if (checkOutPojo == null) {
                    continue;
                }
                checkOutPojo.partyId = partyId;
                checkOutPojo.hostId = hostId;

                // save in the database
                setExtraData(cart_id, new Gson().toJson(checkOutPojo));
            }
            cursor.close();
        }
    }

    public void updateSubscriberCartById(String oldSubscriber, String newSubscriber) {
        // Rewrites the buyer on every cart row that matches the old subscriber, not just one; the
        // count of changed rows is discarded.
        String CART_SELECTION = "buyer=?";
        String[] CART_SELECTION_ARGS = {oldSubscriber};
        ContentValues partyValues = new ContentValues();
        partyValues.put("buyer", newSubscriber);
        update(partyValues, CART_SELECTION, CART_SELECTION_ARGS);
    }

    public boolean isHostCart(String partyId, String cartId) {
        boolean isHostCart = false;
        String selection = "party_id=? AND " +
                "cart_id=? ";
        String args[] = {partyId, cartId};
        Cursor cursor = query(CartsQuery.PROJECTION, selection, args, null);
        if (cursor != null && cursor.moveToNext()) {
            // Column 11 equal to 1 marks the host cart. A cart outside the given party gives false
            // because the selection also filters by party_id.
            isHostCart = cursor.getInt(11) == 1;
        }
        if (cursor != null) cursor.close();

        return isHostCart;
    }

    public boolean isShoppingCart(String cartId) {
        boolean isStShopping = false;
        String selection = "cart_id=? ";
        String args[] = {cartId};
        Cursor cursor = query(CartsQuery.PROJECTION, selection, args, null);
        if (cursor != null && cursor.moveToNext()) {
            // Column 12 equal to 1 marks a shopping cart; no matching row gives false.
            isStShopping = cursor.getInt(12) == 1;
        }
        if (cursor != null) cursor.close();

        return isStShopping;
    }


    public boolean hasOpenCarts(String partyId) {
        boolean hasOpenCarts = false;
        String selection = "party_id=? AND " +
                "is_host=? AND " +
                "sincronized=? ";
        // setFlag stores its bit set in sincronized, so sincronized=0 means no flag is set. A cart
        // with the backorder bit set (value 4) is therefore not counted as open.
        String args[] = {partyId, "0", String.valueOf(0)};
        Cursor cursor = query(CartsQuery.PROJECTION, selection, args, null);
        if (cursor != null && cursor.moveToNext()) {
            hasOpenCarts = true;
        }
        if (cursor != null) cursor.close();
        return hasOpenCarts;
    }

    public int setBackorderFlag(String cartId, boolean value) {
        // The backorder bit has the value 4, a single bit, so it can be set or cleared without
        // touching other single-bit flags.
        return setFlag(4, cartId, value);
    }

    /**
     * Builds the new value from the current flags and stores it in sincronized. For example,
     * clearing 4 from 5 gives 1, and setting 4 on 1 gives 5. A multi-bit mask sets or clears all
     * of its bits at once.
     */
    public int setFlag(int flag, String cartId, boolean value) {
        ContentValues valuesCard = new ContentValues();
        int flags = getStatusFlags(cartId);
        if (value) {
            flags |= (flag);
        } else {
            flags &= ~(flag);
        }
        valuesCard.put("sincronized", flags);
        return update(valuesCard, "cart_id=?", new String[]{cartId});
    }

    // base methods
    @Nullable
    public final Cursor query(@Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Only reads, so no change notification is sent. The caller owns the returned cursor and
        // must close it.
        return reference.get().query(cartsUri, projection, selection, selectionArgs, sortOrder);
    }

    public final int update(@Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Notification happens after the update even when zero rows matched.
        int response = reference.get().update(cartsUri, values, selection, selectionArgs);
        reference.get().notifyChange(cartsUri, null);
        return response;
    }

    @Nullable
    public final Uri insert(@Nullable ContentValues values) {
        Uri response = reference.get().insert(cartsUri, values);
        reference.get().notifyChange(cartsUri, null);
        return response;
    }

    public final int delete(@Nullable String selection, @Nullable String[] selectionArgs) {
        int response = reference.get().delete(cartsUri, selection, selectionArgs);
        reference.get().notifyChange(cartsUri, null);
        return response;
    }

    public Uri getCartItemsUri() {
        return cartItemsUri;
    }

    public final int updateByCartId(@Nullable ContentValues values, @Nullable String id) {
        // Equivalent to update with the selection fixed to a single cart_id.
        int response = reference.get().update(cartsUri, values, "cart_id=?", new String[]{id});
        reference.get().notifyChange(cartsUri, null);
        return response;
    }

    public PartyPojo getPartyById(String partyId) {
        final String CART_SELECTION = "party_id=?";
        Cursor cursor = reference.get().query(partyUri,
                PartyQuery.PROJECTION,
                CART_SELECTION,
                new String[]{String.valueOf(partyId)},
                null);
        PartyPojo partyPojo = null;
        if (cursor != null && cursor.moveToNext()) {
            // Only the first matching party is used, and its stored JSON text is turned into a
            // PartyPojo.
            PartyItem partyItem = PartyItem.initWithCursor(cursor);
            partyPojo = new Gson().fromJson(partyItem.getJsonData(), PartyPojo.class);
        }
        if (cursor != null) cursor.close();
        return partyPojo;
    }

    public CartItem getCartItemById(String cartId) {
        final String CART_SELECTION = "cart_id=? ";
        String args[] = {cartId};
        Cursor cursor = query(CartsQuery.PROJECTION, CART_SELECTION, args, null);
        CartItem cartItem = null;
        if (cursor != null && cursor.moveToNext()) {
            cartItem = CartItem.initWithCursor(cursor);
        }
        if (cursor != null) cursor.close();
        return cartItem;
    }

    public int getQuantityItems(String cartId, String sku) {
        final String[] PROJECTION = {"cart_items.quantity"};
        final String CART_SELECTION = "cart_id=? AND " + "sku=?";
        String args[] = {cartId, sku};
        Cursor cursorItems = reference.get().query(cartItemsUri,
                PROJECTION,
                CART_SELECTION,
                args,
                null);

        // Returns the quantity the item would have after one more is added. A stored "3" gives 4,
        // and an item not yet in the cart gives 1.
        int quantity = 1;
        if (cursorItems != null && cursorItems.moveToNext()) {
            String quantityS = cursorItems.getString(0);
            quantity = Integer.parseInt(quantityS) + 1;
        }
        if (cursorItems != null) cursorItems.close();
        return quantity;
    }

    public String getNameCart(String cartId) {
        final String[] PROJECTION = {"carts.name"};
        final String CART_SELECTION = "cart_id=?";
        Cursor cursorItems = reference.get().query(cartsUri,
                PROJECTION,
                CART_SELECTION,
                new String[]{cartId},
                null);

        // A missing cart gives an empty name rather than null.
        String name = "";
        if (cursorItems != null && cursorItems.moveToNext()) {
            name = cursorItems.getString(0);
        }
        if (cursorItems != null) cursorItems.close();
        return name;
    }

    public String getCatalogNameById(String catalogId) {
        final String CART_SELECTION = "assetid=? ";
        Cursor cursor = reference.get().query(assetUri,
                AssetQuery.PROJECTION,
                CART_SELECTION,
                new String[]{catalogId + ".ziplf"},
                null);
        String name = "";
        if (cursor != null) {
            // When several rows match, the custom1 value of the last row wins.
            while (cursor.moveToNext()) {
                String detailJson = cursor.getString(cursor.getColumnIndex("custom1"));
                name = detailJson;
            }
            cursor.close();
        }

        // Removes every "Name:" occurrence, so "Name:Spring" becomes "Spring".
        return name.replace("Name:", "");
    }

    public List<ProductItem> getCartItems(String cartId) {
        List<ProductItem> products = new ArrayList<>();
        final String CART_SELECTION = "cart_id=?";
        Cursor cursor = reference.get().query(cartItemsUri,
                CartItemsQuery.PROJECTION,
                CART_SELECTION,
                new String[]{cartId},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // One ProductItem is built per row, in whatever order the provider returns, since
                // no sort order is given.
                ProductItem productItem = ProductItem.initWithCursor(cursor);
                products.add(productItem);
            }
            cursor.close();
        }
        return products;
    }


    public void deleteCartItem(String cartId, String sku) {
        final String CART_SELECTION = "cart_id=? AND "
                + "sku=?";
        // Goes straight to the resolver on the cart-items URI, so unlike delete no notifyChange is
        // issued.
        reference.get().delete(cartItemsUri, CART_SELECTION, new String[]{cartId, sku});
    }

    public void updateTotalCart(String cartId, double total) {
        final String CART_SELECTION = "cart_id=?";
        ContentValues valuesTotal = new ContentValues();
        // Stored as text, which getTotal later parses back with Double.parseDouble.
        valuesTotal.put("total", String.valueOf(total));
        reference.get().update(cartsUri,
                valuesTotal,
                CART_SELECTION,
                new String[]{cartId});
    }

    public OrderItem getCartItem(String cartId, String sku, String totalCartItem) {
        final String CART_SELECTION = "cart_id=? AND "
                + "sku=?";
        Cursor cursor = reference.get().query(cartItemsUri,
                CartItemsQuery.PROJECTION,
                CART_SELECTION,
                new String[]{cartId, sku},
                null);
        OrderItem orderItem = null;
        if (cursor != null && cursor.moveToNext()) {
            // Builds the order item from the first matching row, using the total supplied by the
            // caller rather than one read from the database.
            orderItem = ItemCatalog.initWithAttributesByCursorCart(cursor, totalCartItem, cartId);
        }
        if (cursor != null) cursor.close();
        return orderItem;
    }
}
