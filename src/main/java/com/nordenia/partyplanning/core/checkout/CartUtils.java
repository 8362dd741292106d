/*
 * Keeps shopping carts and their item rows in an Android content provider, reached through the
 * activity's content resolver, and mirrors each cart as a CheckOutPojo JSON string in the cart's
 * extra_data column. addItemCart, removeItemCart and modifyCartItem follow the same order: read
 * the stored quantity for the cart_id and sku pair, insert, update or delete the item row, write a
 * provisional total, recompute the total from the stored rows, then rewrite extra_data. That order
 * matters because the rebuilt totals and item lists are read back from the rows written just
 * before. processOutsideOrders imports server orders as remote carts and finds ones already stored
 * by searching for the order id inside extra_data.
 */
package com.nordenia.partyplanning.core.checkout;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.responses.OutSideOrdersResponse;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CreateCartDialogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stateless apart from the activity it is built with; every provider access goes through that
 * activity, so an instance must not outlive it.
 */
public class CartUtils {
    /**
     * Source of the content resolver and of the context for each StencilContentUri and
     * ContentUriCarts built per call.
     */
    private FragmentActivity fragmentActivity;
    /**
     * Held only so that newCartWithItem can attach it to the dialog it creates; it stays null
     * until the setter is called.
     */
    private CreateCartDialogFragment.NewCartContentListener newCartWithItemListener;
    /**
     * Built once in the constructor and used by the one-line helpers near the end, while other
     * methods build their own provider helpers per call.
     */
    private ContentUriCarts mContentUriCarts;
    public CartUtils(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
        mContentUriCarts = new ContentUriCarts(fragmentActivity);
    }
    /**
     * Only dialogs created by newCartWithItem after this call receive the listener; dialogs built
     * earlier keep whatever they had.
     */
    public void setNewCartWithItemListener(CreateCartDialogFragment.NewCartContentListener newCartWithItemListener) {

        this.newCartWithItemListener = newCartWithItemListener;
    }

    /**
     * Meant for a cart that was just created: it inserts the item with quantity 1 and sets the
     * cart total to this item's price alone, replacing any earlier total. Unlike addItemCart it
     * does not check the buyer type and does not touch extra_data.
     */
    public void addItemNewCart(String cartId, OrderItem itemCatalog) {
        StencilContentUri content = new StencilContentUri(getActivity());
        ContentValues valuesCart = getValuesCart(itemCatalog);
        valuesCart.put("cart_id", cartId);
        valuesCart.put("quantity", String.valueOf(1));
        String productPrice = String.valueOf(itemCatalog.Price);
        ContentValues valuesTotal = new ContentValues();
        valuesTotal.put("total", productPrice);
        valuesTotal.put("cart_id", cartId);
        getActivity().getContentResolver().insert(content.getCartItemsUri(), valuesCart);
        getActivity().getContentResolver().update(content.getCartsUri(), valuesTotal, "cart_id=?", new String[]{cartId});
    }

    /**
     * Builds the column values shared by every item write. It leaves out cart_id and quantity,
     * which each caller adds, and it always stores an empty customs value.
     */
    public ContentValues getValuesCart(OrderItem itemCatalog) {
        ContentValues valuesCart = new ContentValues();
        valuesCart.put("drawable_path", itemCatalog.Path); // Miniatura producto
        valuesCart.put("product_name", itemCatalog.Description);
        valuesCart.put("description", itemCatalog.ProductDetail);
        valuesCart.put("catalog_id", itemCatalog.catalogId);
        valuesCart.put("catalog_page", itemCatalog.catalogPage);
        valuesCart.put("sku", itemCatalog.Sku);
        valuesCart.put("origin_price", itemCatalog.OriginPrice);
        valuesCart.put("unit_price", itemCatalog.Price);
        valuesCart.put("customs", "");
        valuesCart.put("buyerType", itemCatalog.customerType);
        valuesCart.put("uom", "USD"); // ver campo moneda
        return valuesCart;
    }

    public FragmentActivity getActivity() {
        return fragmentActivity;
    }

    /**
     * Returns the dialog without showing it, so the caller must display it. The type and
     * partyStatus values are passed as they stand.
     */
    public CreateCartDialogFragment newCartWithItem(String partyId, String buyerType) {
        CreateCartDialogFragment shopCartDialogFragment = new CreateCartDialogFragment();
        if (newCartWithItemListener != null)
            shopCartDialogFragment.setNewCartListContentListener(newCartWithItemListener);
        Bundle args = new Bundle();
        args.putInt("type", 2);
        args.putString("buyerType", buyerType);
        args.putString("partyId", partyId);
        args.putInt("partyStatus", 0);
        shopCartDialogFragment.setArguments(args);
        return shopCartDialogFragment;
    }

    /**
     * Returns the stored quantity for the item's cartId and Sku as a string. When the cursor is
     * null or no row matches, it returns "0". If several rows match, only the first is read.
     */
    public String getItemQuantity(OrderItem itemCatalog) {
        StencilContentUri content = new StencilContentUri(getActivity());
        final String[] PROJECTION = {
                "cart_items.cart_id",
                "cart_items.sku",
                "cart_items.quantity"
        };
        // Column index of cart_items.quantity within PROJECTION above; reordering the projection
        // means changing this index too.
        final int QUANTITY = 2;
        String quantity = "0";
        Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(),
                PROJECTION,
                "cart_id=? AND sku=?",
                new String[]{itemCatalog.cartId, itemCatalog.Sku},
                null);
        if (cursor != null && cursor.moveToNext()) {
            quantity = cursor.getString(QUANTITY);
        }
        if (cursor != null) cursor.close();
        return quantity;
    }

    /**
     * Adds one unit of an item to its cart, but only when the cart's stored buyerType is one of
     * the '|'-separated values in the item's customerType. Otherwise nothing is written, although
     * partyId and OriginPrice on the passed item are still normalized.
     */
    public void addItemCart(OrderItem itemCatalog) {
        // A null or empty partyId becomes "0", and that value is later written into the cart's
        // JSON and passed to the JSON builder.
        if(itemCatalog.partyId == null || itemCatalog.partyId.length() < 1){
            itemCatalog.partyId = "0";
        }
        // An origin price of 0 is replaced with the sale price, so origin_price is never stored as
        // 0 from this path. For example, Price 12.5 with OriginPrice 0 stores 12.5 in both
        // columns.
        if(itemCatalog.OriginPrice == 0){
            itemCatalog.OriginPrice = itemCatalog.Price;
        }
        String mCartId = itemCatalog.cartId;
        String discCart = itemCatalog.customerType;
        // Provisional total: the previous cart total plus one unit of this item. A null totalCart
        // counts as "0", so a first item priced 5.5 gives "5.50" when the default locale uses '.'
        // as its decimal separator.
        String cartTotalAmount = sum(itemCatalog.totalCart == null ? "0" : itemCatalog.totalCart, String.valueOf(itemCatalog.Price));
        ContentValues valuesItemCart = getValuesCart(itemCatalog);
        ContentValues valuesTotal = new ContentValues();
        ContentValues valuesDataExtra = new ContentValues();
        valuesTotal.put("total", cartTotalAmount);
        // Everything below depends on the buyer-type check; a missing cart row also fails it.
        if (isValidProductInCart(mCartId, discCart)) {
            StencilContentUri content = new StencilContentUri(getActivity());
            final String[] PROJECTION = {
                    "cart_items.quantity"
            };
            Cursor cursorItems = getActivity().getContentResolver().query(content.getCartItemsUri(),
                    PROJECTION,
                    "cart_id=? AND sku=?",
                    new String[]{mCartId, itemCatalog.Sku},
                    null);
            // Starts at 1 for a new row. When AdditionalData is set, the stored quantity is not
            // read, so quantity stays 1 and the row is inserted rather than incremented.
            int quantity = 1;
            if(itemCatalog.AdditionalData == null){
                if (cursorItems != null && cursorItems.moveToNext()) {
                    String qty = cursorItems.getString(0);
                    // Stored quantities are text; a value that is not an integer makes parseInt
                    // throw NumberFormatException.
                    quantity = Integer.parseInt(qty) + 1;
                }
            }
            if (cursorItems != null) cursorItems.close();
            valuesItemCart.put("cart_id", mCartId);
            valuesItemCart.put("quantity", String.valueOf(quantity));
            valuesTotal.put("cart_id", mCartId);

            // A quantity above 1 means a row already existed and is rewritten; exactly 1 means a
            // new row is inserted.
            if (quantity > 1){
                getActivity().getContentResolver().update(content.getCartItemsUri(),
                        valuesItemCart,
                        "cart_id=? AND sku=?",
                        new String[]{mCartId, itemCatalog.Sku});
            }else{
                getActivity().getContentResolver().insert(content.getCartItemsUri(), valuesItemCart);
            }
            // Writes the provisional sum from above; updateTotalCarts a few lines down replaces it
            // with a total recomputed from the stored rows.
            getActivity().getContentResolver().update(content.getCartsUri(), valuesTotal, "cart_id=?", new String[]{mCartId});

            //ACTUALIZAMOS LA INFORMACION DEL CARRO
            CheckOutPojo cartData = new Gson().fromJson(getExtraData(mCartId), CheckOutPojo.class);
            //Se agrega en la lista de items
            if(cartData == null){
                // A cart without extra_data starts from an empty CheckOutPojo.
                cartData = new CheckOutPojo();
            }
            List<OrderItem> pojoItems = cartData.Items;
            if(pojoItems == null){
                pojoItems = new ArrayList<>();
            }
            // Appends on every call, so adding the same SKU twice leaves two entries in Items,
            // while the item rows hold a single row with quantity 2.
            pojoItems.add(itemCatalog);
            //Se actualizan los totales
            List<ProductItem> perstCartItems = getCartItems(mCartId);
            // Reads the rows just written, so the recomputed total includes this add. For example,
            // rows 10.0 × 2 and 5.0 × 1 give a total of "25.0".
            updateTotalCarts(mCartId, perstCartItems);

            cartData.cartId = mCartId;
            cartData.Items = pojoItems;
            // Builds a JSON view of the stored rows. Only its order items, subtotal and total are
            // copied into cartData; all other fields of the stored extra data are kept.
            String jsonData = JsonExtraData.getJsonItems(getActivity(),perstCartItems, itemCatalog.partyId, mCartId);
            CheckOutPojo data = new Gson().fromJson(jsonData, CheckOutPojo.class);
            cartData.partyId = itemCatalog.partyId;
            cartData.Order.OrderItems = data.Order.OrderItems;
            cartData.totals.subtotal = data.totals.subtotal;
            cartData.totals.total = data.totals.total;

            String dataTemp = new Gson().toJson(cartData);
            valuesDataExtra.put("extra_data", dataTemp);
            // The merged JSON is written last so that it reflects the item rows and totals written
            // above.
            getActivity().getContentResolver().update(content.getCartsUri(), valuesDataExtra, "cart_id=?", new String[]{mCartId});
        }
    }

    /**
     * Removes one unit of an item, gated by the same buyer-type check as addItemCart. A row whose
     * quantity reaches 0 is deleted. The remaining rows are then repriced at their origin price,
     * and the total and the JSON item lists are rebuilt from them.
     */
    public void removeItemCart(OrderItem itemCatalog) {
        // Provisional total written below; it is replaced by the recomputed total at
        // updateTotalCarts further down.
        String cartTotalAmount = sum(itemCatalog.totalCart, String.valueOf(itemCatalog.Price));
        ContentValues valuesCart = getValuesCart(itemCatalog);
        ContentValues valuesTotal = new ContentValues();
        ContentValues valuesDataExtra = new ContentValues();
        valuesTotal.put("total", cartTotalAmount);
        String cartId = itemCatalog.cartId;
        String discCart = itemCatalog.customerType;
        if (isValidProductInCart(cartId, discCart)) {
            StencilContentUri content = new StencilContentUri(getActivity());
            final String[] PROJECTION = {
                    "cart_items.quantity"
            };
            Cursor cursorItems = getActivity().getContentResolver().query(content.getCartItemsUri(),
                    PROJECTION,
                    "cart_id=? AND sku=?",
                    new String[]{cartId, itemCatalog.Sku},
                    null);
            // With no stored row the quantity stays 1, so the update below matches no row and
            // changes nothing.
            int quantity = 1;
            if (cursorItems != null && cursorItems.moveToNext()) {
                String qty = cursorItems.getString(0);
                quantity = Integer.parseInt(qty) - 1;
            }
            if (cursorItems != null) cursorItems.close();

            valuesCart.put("cart_id", cartId);
            valuesCart.put("quantity", String.valueOf(quantity));
            valuesTotal.put("cart_id", cartId);

            // For example, a stored quantity of 3 becomes 2 and the row is rewritten, while a
            // stored quantity of 1 becomes 0 and the row is deleted.
            if (quantity >= 1){
                getActivity().getContentResolver().update(content.getCartItemsUri(),
                        valuesCart,
                        "cart_id=? AND sku=?",
                        new String[]{cartId, itemCatalog.Sku});
            } else {
                getActivity().getContentResolver().delete(content.getCartItemsUri(),
                        "cart_id=? AND sku=?",
                        new String[]{cartId, itemCatalog.Sku});
            }
            getActivity().getContentResolver().update(content.getCartsUri(),
                    valuesTotal,
                    "cart_id=?",
                    new String[]{cartId});
            // Re-read after the delete or update, so a deleted row is absent from both the JSON
            // lists and the new total.
            List<ProductItem> items = getCartItems(cartId);
            List<OrderItem> orderItems = new ArrayList<>();
            for(ProductItem productItem : items){
                // Converted before Price is reset, so each order item carries the price as read
                // from the row.
                OrderItem orderItem = OrderItem.getOrderByObject(productItem);
                orderItems.add(orderItem);
                // Price is set to OriginPrice in memory so that updateTotalCarts below sums origin
                // prices, matching the unit_price just written to each row.
                productItem.Price = productItem.OriginPrice;
                updateCartItem(cartId, productItem.Sku, productItem.OriginPrice, productItem.Qty);
            }
            updateTotalCarts(cartId,  items);
            // Replaces both item lists in the stored JSON with the rebuilt list and keeps its
            // other fields.
            CheckOutPojo dataCart = new Gson().fromJson(getExtraData(cartId), CheckOutPojo.class);
            dataCart.Items = orderItems;
            dataCart.Order.OrderItems = orderItems;
            String data = new Gson().toJson(dataCart);
            valuesDataExtra.put("extra_data", data);
            getActivity().getContentResolver().update(content.getCartsUri(),
                    valuesDataExtra,
                    "cart_id=?",
                    new String[]{cartId});
        }
    }

    /**
     * Same flow as addItemCart or removeItemCart, chosen by hasAdded, but with no buyer-type
     * check, so it writes to any cart id. Without a stored row the quantity stays 1 in both
     * directions.
     */
    public void modifyCartItem(OrderItem itemCatalog, boolean hasAdded) {
        String cartTotalAmount = sum(itemCatalog.totalCart, String.valueOf(itemCatalog.Price));
        ContentValues valuesCart = getValuesCart(itemCatalog);
        ContentValues valuesTotal = new ContentValues();
        ContentValues valuesDataExtra = new ContentValues();
        valuesTotal.put("total", cartTotalAmount);
        String cartId = itemCatalog.cartId;
        StencilContentUri content = new StencilContentUri(getActivity());
        final String[] PROJECTION = {
                "cart_items.quantity"
        };
        Cursor cursorItems = getActivity().getContentResolver().query(content.getCartItemsUri(),
                PROJECTION,
                "cart_id=? AND sku=?",
                new String[]{cartId, itemCatalog.Sku},
                null);
        // Starting value when no row matches the cart and sku.
        int quantity = 1;
        if (cursorItems != null && cursorItems.moveToNext()) {
            String qty = cursorItems.getString(0);
            if(hasAdded){
                quantity = Integer.parseInt(qty) + 1;
            }else{
                quantity = Integer.parseInt(qty) - 1;
            }
        }
        if (cursorItems != null) cursorItems.close();

        valuesCart.put("cart_id", cartId);
        valuesCart.put("quantity", String.valueOf(quantity));
        valuesTotal.put("cart_id", cartId);

        // Above 1, the existing row is rewritten. At 1 after an add, no row existed, so one is
        // inserted. At 1 after a removal, the existing row is rewritten. At 0 it is deleted.
        if (quantity > 1){
            getActivity().getContentResolver().update(content.getCartItemsUri(),
                    valuesCart,
                    "cart_id=? AND sku=?",
                    new String[]{cartId, itemCatalog.Sku});
        }else if(quantity == 1 && hasAdded){
            getActivity().getContentResolver().insert(content.getCartItemsUri(), valuesCart);
        }else if(quantity == 1){
            getActivity().getContentResolver().update(content.getCartItemsUri(),
                    valuesCart,
                    "cart_id=? AND sku=?",
                    new String[]{cartId, itemCatalog.Sku});
        }else{
            getActivity().getContentResolver().delete(content.getCartItemsUri(),
                    "cart_id=? AND sku=?",
                    new String[]{cartId, itemCatalog.Sku});
        }
        // Provisional total, replaced by the recomputed one at updateTotalCarts below.
        getActivity().getContentResolver().update(content.getCartsUri(), valuesTotal, "cart_id=?", new String[]{cartId});

        //ACTUALIZAMOS LA INFORMACION DEL CARRO
        //Se actualizan los totales
        List<ProductItem> items = getCartItems(cartId);
        List<OrderItem> orderItems = new ArrayList<>();
        // Each order item is taken before the price reset; each row is then rewritten with its
        // origin price, and the total is summed from those prices.
        for(ProductItem productItem : items){
            OrderItem orderItem = OrderItem.getOrderByObject(productItem);
            orderItems.add(orderItem);
            productItem.Price = productItem.OriginPrice;
            updateCartItem(cartId, productItem.Sku, productItem.OriginPrice, productItem.Qty);
        }
        updateTotalCarts(cartId,  items);
        // Only the two item lists are replaced; the rest of the stored cart JSON is kept.
        CheckOutPojo dataCart = new Gson().fromJson(getExtraData(cartId), CheckOutPojo.class);
        dataCart.Items = orderItems;
        dataCart.Order.OrderItems = orderItems;
        String data = new Gson().toJson(dataCart);
        valuesDataExtra.put("extra_data", data);
        getActivity().getContentResolver().update(content.getCartsUri(),
                valuesDataExtra,
                "cart_id=?",
                new String[]{cartId});
    }

    /**
     * Rewrites quantity and unit_price on one row. Every '-' is stripped from qty, so "-2" is
     * stored as "2".
     */
    private void updateCartItem(String cartId, String sku, String price, String qty){
        StencilContentUri content = new StencilContentUri(fragmentActivity);

        final String whereUpdateItem = "cart_id=? AND sku=?";
        ContentValues values = new ContentValues();
        values.put("quantity", qty.replace("-", ""));
        values.put("unit_price", price);
        fragmentActivity.getContentResolver().update(content.getCartItemsUri(), values, whereUpdateItem, new String[]{cartId, sku});
    }

    /**
     * Sums Price × Qty over the given items, not the stored rows, and stores the result as the
     * cart total. A null list stores "0.0". A Qty that is not an integer makes parseInt throw.
     */
    public void updateTotalCarts(String cartId, List<ProductItem> items){
        double totalProducts = 0.0;
        if(items != null){
            for(ProductItem productItem : items){
                totalProducts += Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty);
            }
        }
        // String.valueOf on a double always uses '.', so 12.5 × 2 + 3.0 × 1 stores "28.0".
        updateTotalCarts(cartId, String.valueOf(totalProducts));
    }

    /**
     * Writes the string as given, with no parsing or formatting.
     */
    public void updateTotalCarts(String cartId, String total){
        ContentUriCarts content = new ContentUriCarts(fragmentActivity);
        final String whereUpdate = "cart_id=?";
        ContentValues values = new ContentValues();
        values.put("total", total);
        content.update(values, whereUpdate, new String[]{cartId});
    }

    /**
     * Returns true only when the cart row exists and its buyerType equals one of the '|'-separated
     * values. For example, "RETAIL|HOST" accepts a cart whose buyerType is "HOST". The character
     * class makes the split use a literal '|' rather than regex alternation.
     */
    private boolean isValidProductInCart(String cartId, String discriminator) {
        String[] list = discriminator.split("[|]");
        List<String> discriminators = Arrays.asList(list);
        StencilContentUri content = new StencilContentUri(getActivity());
        final String[] PROJECTION = {
                "carts.cart_id",
                "carts.buyerType"
        };
        Cursor cursor = getActivity().getContentResolver().query(content.getCartsUri(),
                PROJECTION,
                "cart_id=? ",
                new String[]{cartId},
                null);
        String buyerTypeFromCart = null;
        if (cursor != null && cursor.moveToNext()) {
            // Index 1 is carts.buyerType in PROJECTION above.
            buyerTypeFromCart = cursor.getString(1);
        }
        if (cursor != null) cursor.close();
        return buyerTypeFromCart != null && discriminators.contains(buyerTypeFromCart);
    }

    /**
     * Loads every item row of the cart. It returns an empty list when the cursor is null or no
     * rows match.
     */
    private List<ProductItem> getCartItems(String cartId) {
        StencilContentUri content = new StencilContentUri(getActivity());
        List<ProductItem> list = new ArrayList<>();
        String selection = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(),
                CartItemsQuery.PROJECTION,
                selection,
                new String[]{cartId},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ProductItem item = ProductItem.initWithCursor(cursor);
                list.add(item);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Computes the cart total from stored rows without writing it. Qty is parsed as a double here,
     * unlike updateTotalCarts, so "1.5" is accepted. Two rows 10.0 × 2 and 5.0 × 1 return "25.0".
     */
    public String getCartTotal(String cartId) {
        StencilContentUri content = new StencilContentUri(getActivity());
        List<ProductItem> list = new ArrayList<>();
        double totalProducts = 0.0;
        String selection = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(),
                CartItemsQuery.PROJECTION,
                selection,
                new String[]{cartId},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ProductItem item = ProductItem.initWithCursor(cursor);
                totalProducts += Double.parseDouble(item.Price) * Double.parseDouble(item.Qty);
            }
            cursor.close();
        }
        return "" + totalProducts;
    }

    /**
     * Adds two decimal strings. Parsing uses '.' as the separator, and DecimalFormat.parse reads
     * only the leading number, so "12.5abc" counts as 12.5. If either parse fails or an argument
     * is null, the exception is printed and any value not yet parsed stays 0. A null first
     * argument therefore gives 0 + 0 whatever the second value is.
     */
    private String sum(String valueA, String valueB) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
        double valueAd = 0;
        double valueBd = 0;
        try {
            valueAd = df.parse(valueA).doubleValue();
            valueBd = df.parse(valueB).doubleValue();
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        // Formats with two decimals in the default locale, so "20" plus "5.5" yields "25.50", or
        // "25,50" in a locale that uses a comma.
        return String.format(Locale.getDefault(), "%.2f", valueAd + valueBd);
    }

    /**
     * The following methods hand their work straight to the shared ContentUriCarts instance.
     */
    public List<ProductItem> getListProducts(String cartId) {
        return mContentUriCarts.getCartItems(cartId);
    }

    public void removeCartItem(String cartId, String sku) {
        mContentUriCarts.deleteCartItem(cartId, sku);
    }

    public void updateExtraData(String cartId, String data) {
        mContentUriCarts.setExtraData(cartId, data);
    }

    public void updateTotalCart(String cartId, double total) {
        mContentUriCarts.updateTotalCart(cartId, total);
    }

    public String getExtraData(String cartId) {
        return mContentUriCarts.getExtraData(cartId);
    }

    /**
     * Imports each order from the response. An order with no matching cart in its party becomes a
     * new remote cart with one item row per order item. A matching host order only has its
     * extra_data refreshed and is flagged remote. A matching non-host order is left unchanged.
     */
    public void processOutsideOrders(OutSideOrdersResponse outSideOrdersResponse, long partyId, MobileLibraryManager mobileLibraryManager) {
        Gson gson = new Gson();
        ContentUriCarts contentCarts = new ContentUriCarts(getActivity());
        for (SubmitOrder submitOrder : outSideOrdersResponse.Orders) {
            CheckOutPojo checkOutPojo = convertTO(submitOrder, mobileLibraryManager);
            // The match uses the pojo's partyId from the order, while the inserted row stores the
            // partyId parameter; the two must agree for a later import to find this cart.
            if (!existOrder(checkOutPojo.partyId, checkOutPojo.Order.OrderID)) {
                // One timestamp serves both as creation_date and as the suffix of the cart name,
                // so the two stay consistent.
                long syncDate = new Date().getTime();
                ContentValues cartValues = new ContentValues();
                cartValues.put("cart_id", checkOutPojo.Order.OrderID);
                cartValues.put("cart_type", "0");
                cartValues.put("is_host", checkOutPojo.hostOrder);
                cartValues.put("creation_date", syncDate);
                cartValues.put("name", checkOutPojo.Customer.FirstName + " - " + Utils.convertNameDate(syncDate));
                cartValues.put("total", checkOutPojo.totals.initialOrderTotals.TotalAmount);
                cartValues.put("buyerType", checkOutPojo.Customer.MemberType);
                cartValues.put("buyer", checkOutPojo.customerId);
                cartValues.put("type_order", 0);
                // Marked synchronized only when the status is exactly "Closed", case included.
                cartValues.put("sincronized", checkOutPojo.orderStatus.equals("Closed") ? 1 : 0);
                cartValues.put("extra_data", gson.toJson(checkOutPojo));
                cartValues.put("party_id", partyId);
                cartValues.put("is_remote", 1);
                // The cart row is inserted before its items so each item row's cart_id already
                // refers to it.
                contentCarts.insert(cartValues);
                List<OrderItem> items = checkOutPojo.Order.OrderItems;
                for (OrderItem orderItem : items) {
                    ContentValues valuesCart = new ContentValues();
                    // The order item's Description fills both product_name and description, and
                    // origin and unit price are both set to the order price.
                    valuesCart.put("product_name", orderItem.Description);
                    valuesCart.put("description", orderItem.Description);
                    valuesCart.put("sku", orderItem.Sku);
                    valuesCart.put("origin_price", orderItem.Price);
                    valuesCart.put("unit_price", orderItem.Price);
                    valuesCart.put("customs", "");
                    valuesCart.put("uom", "USD"); // ver campo moneda
                    valuesCart.put("cart_id", checkOutPojo.Order.OrderID);
                    valuesCart.put("quantity", String.valueOf(orderItem.Qty));
                    getActivity().getContentResolver().insert(contentCarts.getCartItemsUri(), valuesCart);
                }
            } else if (checkOutPojo.hostOrder == 1) {
                StencilContentUri stencilContent = new StencilContentUri(getActivity());
                ContentValues valuesCart = new ContentValues();
                // Looks the cart up by the order id found in its JSON, because the stored cart_id
                // may differ from the order id.
                String cartId = getCartId(checkOutPojo.partyId, checkOutPojo.Order.OrderID);
                valuesCart.put("extra_data", gson.toJson(checkOutPojo));
                valuesCart.put("is_remote", 1);
                getActivity().getContentResolver().update(stencilContent.getCartsUri(),
                        valuesCart,
                        "party_id=? AND cart_id=?",
                        new String[]{checkOutPojo.partyId, cartId});
            }
        }
    }

    /**
     * Returns the cart id of the first cart in the party whose extra_data contains orderId
     * anywhere as a substring. It returns "" when orderId is null or nothing matches. Column index
     * 1 of CartsQuery.PROJECTION is read as the cart id.
     */
    private String getCartId(String partyId, String orderId) {
        String cartId = "";
        if (orderId != null) {
            StencilContentUri content = new StencilContentUri(getActivity());
            String selection = "party_id=? AND extra_data LIKE ?";
            Cursor cursor = getActivity().getContentResolver().query(content.getCartsUri(),
                    CartsQuery.PROJECTION,
                    selection,
                    new String[]{partyId, "%" + orderId + "%"},
                    null);
            cartId = "";
            if (cursor.moveToNext()) {
                cartId = cursor.getString(1);
            }
            if (cursor != null) cursor.close();
        }
        return cartId;
    }

    /**
     * True when at least one cart in the party has extra_data containing orderId as a substring. A
     * null orderId always gives false, because countOrder stays -1.
     */
    private boolean existOrder(String partyId, String orderId) {
        int countOrder = -1;
        if (orderId != null) {
            StencilContentUri content = new StencilContentUri(getActivity());
            String selection = "party_id=? AND extra_data LIKE ?";
            Cursor cursor = getActivity().getContentResolver().query(content.getCartsUri(),
                    CartsQuery.PROJECTION,
                    selection,
                    new String[]{partyId, "%" + orderId + "%"},
                    null);
            if (cursor.moveToNext()) {
                countOrder = cursor.getCount();
            }
            if (cursor != null) cursor.close();
        }
        return countOrder > 0;
    }

    /**
     * Returns the cart JSON of every cart in the party whose buyer is the current profile's
     * subscriberId, ordered by name. If the profile lookup throws, the id stays "" and only carts
     * stored with an empty buyer match. Column index 9 of CartsQuery.PROJECTION is deserialized as
     * a CheckOutPojo.
     */
    public List<CheckOutPojo> getOrders(long partyId, MobileLibraryManager mobileLibraryManager) {
        String customerId = "";
        Profile profile;
        try {
            profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            customerId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }
        String selection = "buyer=? AND party_id=?";
        String[] selectionArgs = {customerId, String.valueOf(partyId)};

        ContentUriCarts content = new ContentUriCarts(getActivity());
        List<CheckOutPojo> list = new ArrayList<>();
        Cursor cursor = content.query(CartsQuery.PROJECTION, selection, selectionArgs, "name ASC");
        Gson gson = new Gson();
        while (cursor.moveToNext()){
            CheckOutPojo checkOutPojo = gson.fromJson(cursor.getString(9), CheckOutPojo.class);
            list.add(checkOutPojo);
        }
        if (cursor != null) cursor.close();
        return list;
    }

    private boolean existCard(String partyId, String cartId) {
        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "party_id=? AND cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(content.getCartsUri(),
                CartsQuery.PROJECTION,
                selection,
                new String[]{partyId, cartId},
                null);
        int count = -1;
        if (cursor.moveToNext()) {
            count = cursor.getCount();
        }
        if (cursor != null) cursor.close();
        return count > 0;
    }

    /**
     * Maps a server order onto a fresh CheckOutPojo. Host orders fill party.HostOrder, while other
     * orders fill Order with the id, items and addresses. Totals, payment and customer are copied
     * in both cases, and the result is always marked remote. If the profile lookup throws,
     * customerId becomes "".
     */
    private CheckOutPojo convertTO(SubmitOrder submitOrder, MobileLibraryManager mobileLibraryManager) {
        Profile profile = null;
        try {
            profile = mobileLibraryManager.getProfileService().getCurrentProfile();
        } catch (LeapException e) {
            e.printStackTrace();
        }
        CheckOutPojo checkOutPojo = ensureOrderPojoNotNull();
        checkOutPojo.partyId = submitOrder.PartyId;
        checkOutPojo.customerId = profile != null ? profile.subscriberId : "";
        checkOutPojo.ShipMethod = submitOrder.ShipMethod;
        checkOutPojo.hostOrder = submitOrder.HostOrder ? 1 : 0;
        checkOutPojo.orderStatus = submitOrder.OrderStatus;
        checkOutPojo.Customer = submitOrder.Customer;
        checkOutPojo.BillAddress = submitOrder.BillAddress;
        checkOutPojo.ShipAddress = submitOrder.ShipAddress;
        if(submitOrder.HostOrder){
            checkOutPojo.party.HostOrder.CartId = submitOrder.CartId;
            checkOutPojo.party.HostOrder.OrderId = submitOrder.OrderId;
            checkOutPojo.party.HostOrder.HostId = submitOrder.HostId;
            checkOutPojo.party.HostOrder.Items = submitOrder.Items;
        } else{
            checkOutPojo.Order.OrderID = submitOrder.OrderId;
            checkOutPojo.Order.OrderItems = submitOrder.Items;
            checkOutPojo.Order.ShippingAddress = submitOrder.ShipAddress;
            checkOutPojo.Order.BillingAddress = submitOrder.BillAddress;
        }
        // Writes into nested objects that ensureOrderPojoNotNull created, so no null check is
        // needed here.
        checkOutPojo.totals.initialOrderTotals.TotalAmount = submitOrder.OrderTotal.TotalAmount;
        checkOutPojo.totals.initialOrderTotals.SubtotalAmount = submitOrder.OrderTotal.SubtotalAmount;
        checkOutPojo.totals.initialOrderTotals.TaxPercent = submitOrder.OrderTotal.TaxPercent;
        checkOutPojo.totals.initialOrderTotals.TaxAmount = submitOrder.OrderTotal.TaxAmount;
        checkOutPojo.totals.initialOrderTotals.ShippingCost = submitOrder.OrderTotal.ShippingCost;
        checkOutPojo.totals.initialOrderTotals.ShipTaxPercent = submitOrder.OrderTotal.ShipTaxPercent;
        checkOutPojo.totals.initialOrderTotals.ShippingTax = submitOrder.OrderTotal.ShippingTax;
        checkOutPojo.submitOrder.Payment = submitOrder.Payment;
        checkOutPojo.isRemoteOrder = true;
        return checkOutPojo;
    }

    /**
     * Pre-creates the nested customer, address, submitOrder, payment and order objects so that
     * callers can assign their fields directly; both customer addresses start with an empty
     * Address1.
     */
    private CheckOutPojo ensureOrderPojoNotNull() {
        CheckOutPojo data = new CheckOutPojo();
        data.Customer = new Consumer();
        data.Customer.ShipAddress = new Address();
        data.Customer.ShipAddress.Address1 = "";
        data.Customer.BillAddress = new Address();
        data.Customer.BillAddress.Address1 = "";
        data.submitOrder = new SubmitOrder();
        data.submitOrder.OrderTotal = new OrderTotal();
        data.submitOrder.Payment = new Payment();
        data.Order = new OrderCheckOut();
        data.Order.OrderTotal = new OrderTotal();
        return data;
    }

}
