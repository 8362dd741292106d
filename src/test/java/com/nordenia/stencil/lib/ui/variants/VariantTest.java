/*
 * Syncs brand and catalog data, opens the Summer catalog, starts a new cart and adds the Towel
 * product, which opens VariantDialogActivity. The test picks the red variant and passes the
 * dialog's result back to the catalog by hand. It then polls the cart items provider until a row
 * with sku SU-3 names Red towel.
 */
package com.nordenia.stencil.lib.ui.variants;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.nordenia.stencil.lib.ui.UiScreens.addProduct;
import static com.nordenia.stencil.lib.ui.UiScreens.addToNewCart;
import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static com.nordenia.stencil.lib.ui.UiScreens.openCatalog;
import static com.nordenia.stencil.lib.ui.UiScreens.synced;
import static com.nordenia.stencil.lib.ui.UiScreens.text;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a product that comes in variants: the member picks one, and the cart gets that variant. */
@RunWith(RobolectricTestRunner.class)
public class VariantTest {

    @Test
    public void memberAddsAChosenVariant() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        synced(host, main, "Level_Brand");
        synced(host, main, "Level_Catalogs");
        Activity catalog = openCatalog(host, main, "Summer");
        addToNewCart(host, catalog, "Beach order");
        addProduct(host, catalog, 2, "Towel");
        Activity variants = host.follow(10000);
        assertTrue(String.valueOf(variants), variants instanceof VariantDialogActivity);

        // the colours are listed, one row at a time; the member scrolls to one, taps it, then its add button
        RecyclerView choices = fragment(host, variants, VariantFragment.class).getView().findViewById(R.id.list);
        // Finds the first colour's row before scrolling, so the list already has rows when
        // scrollToPosition runs.
        text(host, choices, "Blue towel");
        choices.scrollToPosition(1);
        row(choices, text(host, choices, "Red towel")).performClick();
        host.pump();
        // The add button is only expected once the row has been tapped, so the test polls until it
        // is shown rather than clicking at once.
        assertTrue(host.waitFor(() -> row(choices, text(host, choices, "Red towel")).findViewById(R.id.shopfactor__nsxp_add).isShown(), 10000));
        row(choices, text(host, choices, "Red towel")).findViewById(R.id.shopfactor__nsxp_add).performClick();
        host.pump();
        assertTrue(variants.isFinishing());
        // the system hands the chosen variant back to the catalog
        shadowOf(catalog).receiveResult(variants.getIntent(), shadowOf(variants).getResultCode(), shadowOf(variants).getResultIntent());

        StencilContentUri uri = new StencilContentUri(catalog);
        assertTrue("variant not in the cart", host.waitFor(() -> {
            // Asks only for product_name on items whose sku is SU-3; try-with-resources closes the
            // cursor after each poll.
            try (Cursor items = catalog.getContentResolver().query(uri.getCartItemsUri(), new String[]{"product_name"}, "sku=?", new String[]{"SU-3"}, null)) {
                return items.moveToFirst() && items.getString(0).contains("Red towel");
            }
        }, 10000));
    }

    /** The list's row that holds the view. */
    private static View row(RecyclerView list, View in) {
        // Climbs parents from the found view until the next parent is the RecyclerView itself. The
        // view must lie inside the list, otherwise the climb passes the list and a non-View parent
        // fails the cast.
        View row = in;
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }
}
