package com.nordenia.stencil.lib.core.dynamiccatalogs;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.EMail;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;

import java.util.List;

import org.json.JSONException;

/**
 * Keeps the stored carts of the dynamic catalogs: item prices and quantities, cart totals, and
 * sending a cart list by e-mail.
 */
public interface DynamicCatalogService {

    void updateCartItem(String cartId, String sku, String price, String quantity);

    /**
     * Also stores the sincronized flag of the cart and its total recomputed from items.
     */
    void updateCartItem(String cartId, String sku, String price, String quantity, String sincronized, List<ProductItem> items);

    void deleteCartItem(String cartId, String sku, String price, String quantity, String sincronized, List<ProductItem> items);

    void deleteProductItem(String cartId, String sku, String price, String quantity, String sincronized, List<CartItem> items);

    void updateTotalCarts(String cartId, List<ProductItem> items);

    void updateTotalCarts(String cartId, String total);

    void sendCartInfo(List<Cart> carts, EMail email, boolean fromCatalogs) throws JSONException, LeapException;
}
