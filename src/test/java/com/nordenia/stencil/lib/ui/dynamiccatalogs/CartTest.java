package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.Activity;
import android.database.Cursor;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.nordenia.stencil.lib.ui.UiScreens.addToNewCart;
import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static com.nordenia.stencil.lib.ui.UiScreens.openCart;
import static com.nordenia.stencil.lib.ui.UiScreens.openCatalog;
import static com.nordenia.stencil.lib.ui.UiScreens.synced;
import static com.nordenia.stencil.lib.ui.UiScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Browsing the catalog on the main screen and adding a product to a new cart. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    @Test
    public void memberAddsAProductToANewCart() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        synced(host, main, "Level_Catalogs");
        Activity catalog = openCatalog(host, main, "Summer");
        assertTrue(catalog instanceof DynamicCatalogActivity);
        addToNewCart(host, catalog, "Beach order");
        openCart(host, catalog, "Beach order");

        com.nordenia.partyplanning.core.checkout.CartFragment cart = fragment(host, catalog, com.nordenia.partyplanning.core.checkout.CartFragment.class);
        text(host, cart.getView(), "16.00");
        StencilContentUri uri = new StencilContentUri(catalog);
        String cartId;
        try (Cursor carts = catalog.getContentResolver().query(uri.getCartsUri(), new String[]{"cart_id"}, "name LIKE ?", new String[]{"Beach order - %"}, null)) {
            assertEquals(1, carts.getCount());
            carts.moveToFirst();
            cartId = carts.getString(0);
        }
        try (Cursor items = catalog.getContentResolver().query(uri.getCartItemsUri(), new String[]{"sku", "quantity"}, "cart_id=?", new String[]{cartId}, null)) {
            assertEquals(1, items.getCount());
            items.moveToFirst();
            assertEquals("SU-1", items.getString(0));
            assertEquals(1, items.getInt(1));
        }
    }
}
