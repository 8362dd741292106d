package com.nordenia.stencil.lib.ui.dynamiccatalogs.entity;

import android.database.Cursor;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;

/**
 * Static factories that map cursor rows onto OrderItem.
 */
public class ItemCatalog {

    private ItemCatalog() {
    }

    /**
     * the cursor columns must follow ProductsQuery.PROJECTION
     *
     * @param cursor     the cursor with the data
     * @param cart       the shopping cart
     * @return an item with the atrributes incorporate
     */
    public static OrderItem initWithAttributesByCursor(Cursor cursor, Cart cart) {
        // Cart id, party id and cart total come from the cart. Only this overload sets partyId,
        // and it does not set custom4.
        OrderItem item = new OrderItem();

        String description = cursor.getString(ProductsQuery.NAME);
        String sku = cursor.getString(ProductsQuery.SKU);
        double price = cursor.getDouble(ProductsQuery.PRICE);
        String path = cursor.getString(ProductsQuery.CONTENTPATH_LARGE);
        String detail = cursor.getString(ProductsQuery.DESCRIPTION);
        String customerType = cursor.getString(ProductsQuery.DESCRIMINATOR);
        String catalogId = cursor.getString(ProductsQuery.CATALOGID);
        String catalogPage = cursor.getString(ProductsQuery.CATALOGPAGE);
        int variantsCount = cursor.getInt(ProductsQuery.VARIANTS_COUNT);
        // A missing image path becomes "", so Path is never null.
        if (path == null) {
            path = "";
        }
        item.Description = description;
        item.Sku = sku;
        item.Price = price;
        item.Path = path;
        item.ProductDetail = detail;
        item.customerType = customerType;
        item.cartId = cart.getCartId();
        item.partyId = cart.getPartyId();
        item.catalogId = catalogId;
        item.catalogPage = catalogPage;
        item.totalCart = cart.getCartTotalAmount();
        item.variantsCount = variantsCount;
        return item;
    }

    /**
     * the cursor columns must follow ProductsQuery.PROJECTION
     *
     * @param item   the item to save the atributes
     * @param cursor the cursor with the data
     * @return an item with the atrributes incorporate
     */
    public static OrderItem initWithAttributesByCursor(OrderItem item, Cursor cursor) {
        String description = cursor.getString(ProductsQuery.NAME);
        String sku = cursor.getString(ProductsQuery.SKU);
        double price = cursor.getDouble(ProductsQuery.PRICE);
        String path = cursor.getString(ProductsQuery.CONTENTPATH_LARGE);
        String detail = cursor.getString(ProductsQuery.DESCRIPTION);
        String customerType = cursor.getString(ProductsQuery.DESCRIMINATOR);
        String catalogId = cursor.getString(ProductsQuery.CATALOGID);
        String catalogPage = cursor.getString(ProductsQuery.CATALOGPAGE);
        if (path == null) {
            path = "";
        }
        int variantsCount = cursor.getInt(ProductsQuery.VARIANTS_COUNT);
        item.Description = description;
        item.Sku = sku;
        item.Price = price;
        item.Path = path;
        item.ProductDetail = detail;
        item.customerType = customerType;
        item.catalogId = catalogId;
        item.catalogPage = catalogPage;
        item.variantsCount = variantsCount;
        item.custom4 = cursor.getString(ProductsQuery.CUSTOM4);
        return item;
    }

    /**
     * the cursor columns must follow ProductsQuery.PROJECTION
     *
     * @param cursor     the cursor with the data
     * @return an item with the atrributes incorporate
     */
    public static OrderItem initWithAttributesByCursor(Cursor cursor) {
        // The result has no cart or party data attached.
        OrderItem item = new OrderItem();
        return initWithAttributesByCursor(item, cursor);
    }

    /**
     * the cursor columns must follow CartItemsQuery.PROJECTION
     *
     * @param cursor     the cursor with the data
     * @param totalCartItem the total from cart view
     * @param cartId the id from cart view
     * @return an item with the atrributes incorporate
     */
    public static OrderItem initWithAttributesByCursorCart(Cursor cursor, String totalCartItem, String cartId) {
        // Reads CartItemsQuery positions, not ProductsQuery positions. ProductDetail, catalogId
        // and partyId stay unset.
        OrderItem item = new OrderItem();


        String description = cursor.getString(CartItemsQuery.PRODUCTNAME);
        String sku = cursor.getString(CartItemsQuery.SKU);
        double price = cursor.getDouble(CartItemsQuery.UNITPRICE);
        String path = cursor.getString(CartItemsQuery.PATH);
        String customerType = cursor.getString(CartItemsQuery.BUYERTYPE);

        if (path == null) {
            path = "";
        }
        int variantsCount = cursor.getInt(CartItemsQuery.VARIANTS_COUNT);
        item.Description = description;
        item.Sku = sku;
        item.Price = price;
        item.Path = path;
        item.customerType = customerType;
        item.cartId = cartId;
        item.totalCart = totalCartItem;
        item.variantsCount = variantsCount;
        return item;
    }
}
