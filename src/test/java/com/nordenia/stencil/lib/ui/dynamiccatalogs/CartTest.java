/*
 * Runs member flows through the catalog and cart screens, built on the UiScreens steps. Most tests
 * reach the main screen, wait for the Level_Catalogs feed and open the Summer catalog. They then
 * work on a cart and check both what the screens show and the rows the content provider returns.
 * cartWithTwoProducts builds the shared starting point, a cart holding SU-1 and SU-2, and cartRows
 * waits until the cart list shows both lines. Other tests cover the shelf's action button while
 * variants are pending, a tap on a catalog cover, and a long press on a cart line.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.shopfactor.vcatalogs.VerticalCatalogsFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import standin.pp.PartyPlanningMessages;

import java.time.Duration;

import static com.nordenia.stencil.lib.ui.UiScreens.addProduct;
import static com.nordenia.stencil.lib.ui.UiScreens.addToNewCart;
import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static com.nordenia.stencil.lib.ui.UiScreens.openCart;
import static com.nordenia.stencil.lib.ui.UiScreens.openCatalog;
import static com.nordenia.stencil.lib.ui.UiScreens.synced;
import static com.nordenia.stencil.lib.ui.UiScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Catalog carts from the main screen: a product added to a new cart, two products listed and a line edited, a cart e-mailed. */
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

        // The fully qualified name selects the partyplanning CartFragment.
        com.nordenia.partyplanning.core.checkout.CartFragment cart = fragment(host, catalog, com.nordenia.partyplanning.core.checkout.CartFragment.class);
        // The test waits for 16.00 on the cart screen before reading the database, so the rows
        // below are read after the screen has shown the line.
        text(host, cart.getView(), "16.00");
        StencilContentUri uri = new StencilContentUri(catalog);
        String cartId;
        // The stored cart name is the typed name followed by " - " and more text, hence the LIKE
        // pattern; exactly one such cart must exist.
        try (Cursor carts = catalog.getContentResolver().query(uri.getCartsUri(), new String[]{"cart_id"}, "name LIKE ?", new String[]{"Beach order - %"}, null)) {
            assertEquals(1, carts.getCount());
            carts.moveToFirst();
            cartId = carts.getString(0);
        }
        try (Cursor items = catalog.getContentResolver().query(uri.getCartItemsUri(), new String[]{"sku", "quantity"}, "cart_id=?", new String[]{cartId}, null)) {
            assertEquals(1, items.getCount());
            items.moveToFirst();
            assertEquals("SU-1", items.getString(0));
            // A single add-to-cart gives one line for the first product, with quantity 1.
            assertEquals(1, items.getInt(1));
        }
    }

    /** A catalog drawn while its variants are still coming offers its button again once they have come. */
    @Test
    public void catalogOffersItsButtonAgainOnceItsVariantsHaveCome() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        synced(host, main, "Level_Catalogs");
        VerticalCatalogsFragment shelf = fragment(host, main, VerticalCatalogsFragment.class);
        RecyclerView list = shelf.getView().findViewById(R.id.gridview);
        StencilContentUri uri = new StencilContentUri(main);
        String[] path = new String[1];
        assertTrue(host.waitFor(() -> {
            try (Cursor c = main.getContentResolver().query(uri.getAssetUri(), new String[]{"contentpath"}, "custom1=?", new String[]{"VAR_Summer"}, null)) {
                // Waits for a non-empty content path on the VAR_Summer asset and for at least one
                // shelf row; the path is kept so it can be restored later.
                return c.moveToFirst() && (path[0] = c.getString(0)) != null && !path[0].isEmpty() && list.getChildCount() > 0;
            }
        }, 120000));
        // The same row view is checked after both redraws, so the list must keep using this view
        // for the first catalog.
        View row = list.getChildAt(0);
        View pauseResume = shelf.getView().findViewById(R.id.stencil__catalogs_progress_pause_resume);
        // the variants file is pending again; the pause button redraws the rows
        ContentValues pending = new ContentValues();
        pending.put("contentpath", "");
        // Every asset row whose custom1 is VAR_Summer gets the empty path.
        main.getContentResolver().update(uri.getAssetUri(), pending, "custom1=?", new String[]{"VAR_Summer"});
        pauseResume.performClick();
        host.pump();
        // While the variants are pending, the row's catalog action is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.stencil__catalog_action).getVisibility());
        ContentValues come = new ContentValues();
        come.put("contentpath", path[0]);
        // Restoring the saved path and clicking pause/resume again must bring the action back.
        main.getContentResolver().update(uri.getAssetUri(), come, "custom1=?", new String[]{"VAR_Summer"});
        pauseResume.performClick();
        host.pump();
        assertEquals(View.VISIBLE, row.findViewById(R.id.stencil__catalog_action).getVisibility());
    }

    /** A cart named with a dash inside a word keeps the whole word before the dash, on the strip and the cart. */
    @Test
    public void cartNameWithADashKeepsTheWordBeforeIt() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        synced(host, main, "Level_Catalogs");
        Activity catalog = openCatalog(host, main, "Summer");
        // The typed name has a dash inside a word; the strip and the cart are then expected to
        // show Sun, the part before the dash.
        addToNewCart(host, catalog, "Sun-day");
        openCart(host, catalog, "Sun");
        text(host, fragment(host, catalog, com.nordenia.partyplanning.core.checkout.CartFragment.class).getView(), "Sun");
    }

    @Test
    public void tappingTheCoverOfACatalogWithoutPreviewOpensIt() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        synced(host, main, "Level_Catalogs");
        StencilContentUri uri = new StencilContentUri(main);
        // This is the same wait that openCatalog does, written out here because this test taps the
        // cover image instead of the action button.
        assertTrue("products of Summer not synced", host.waitFor(() -> {
            try (Cursor c = main.getContentResolver().query(uri.getProductPriceUri(), ProductsQuery.PROJECTION,
                    "products.catalogId=? AND prices_lists.priceList=?", new String[]{"Summer", "Base"}, null)) {
                return c != null && c.getCount() > 0;
            }
        }, 120000));
        RecyclerView list = fragment(host, main, VerticalCatalogsFragment.class).getView().findViewById(R.id.gridview);
        assertTrue(Host.screen(main), host.waitFor(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.stencil__catalog_action).getVisibility() == View.VISIBLE, 30000));
        // Summer has no preview image in its feed; its cover still opens it
        list.getChildAt(0).findViewById(R.id.my_image_view).performClick();
        Activity catalog = host.follow(30000);
        // The failure message is the activity reached, so a wrong screen is named.
        assertTrue(String.valueOf(catalog), catalog instanceof DynamicCatalogActivity);
    }

    @Test
    public void cartWithTwoProductsListsBothAndEditsALine() {
        Host host = new Host();
        Activity catalog = cartWithTwoProducts(host);
        ListView rows = cartRows(host, catalog);
        // Waits until the first product's name is shown in the cart list.
        text(host, rows, "Sun lotion");
        // one more of the first line, and its price typed anew
        View line = rows.getChildAt(0);
        line.findViewById(R.id.stencil__dynamic_catalog_add).performClick();
        host.pump();
        // The row is looked up again after the pump, because the add may have redrawn the list and
        // left the old view stale.
        line = rows.getChildAt(0);
        line.findViewById(R.id.stencil__dynamic_edit_price).performClick();
        EditText price = line.findViewById(R.id.stencil__edit_price);
        price.setText("12.00");
        // IME_ACTION_DONE is sent straight to the field, as the keyboard's done key would send it,
        // to commit the typed price.
        price.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.pump();
        // Selecting the second row scrolls Swim cap into view, since the list may lay out only
        // some of its rows.
        rows.setSelection(1);
        text(host, rows, "Swim cap");

        StencilContentUri uri = new StencilContentUri(catalog);
        assertTrue(host.waitFor(() -> {
            try (Cursor items = catalog.getContentResolver().query(uri.getCartItemsUri(), new String[]{"quantity", "unit_price"}, "sku=?", new String[]{"SU-1"}, null)) {
                // Expects quantity 2 after one extra add and unit price 12.0 as typed; exact
                // double equality holds because 12.0 is representable.
                return items.moveToFirst() && items.getInt(0) == 2 && items.getDouble(1) == 12.0;
            }
        }, 10000));
        try (Cursor items = catalog.getContentResolver().query(uri.getCartItemsUri(), new String[]{"sku"}, null, null, "sku")) {
            // The query has no selection, so it counts every cart item row; a count of two means
            // nothing beyond SU-1 and SU-2 was stored.
            assertEquals(2, items.getCount());
        }
    }

    @Test
    public void memberEmailsACart() throws Exception {
        Host host = new Host();
        Activity catalog = cartWithTwoProducts(host);
        // Tapping the send icon opens the SendCartFragment form on the same activity.
        fragment(host, catalog, com.nordenia.partyplanning.core.checkout.CartFragment.class).getView().findViewById(R.id.stencil__send_imageview).performClick();
        host.pump();
        View form = fragment(host, catalog, SendCartFragment.class).getView();
        ((EditText) form.findViewById(R.id.stencil__sendlistshoppingcart_name)).setText("Sam Shopper");
        ((EditText) form.findViewById(R.id.stencil__sendlistshoppingcart_email)).setText("sam@example.com");
        form.findViewById(R.id.stencil__sendlistshoppingcart_send_button).performClick();
        JSONObject[] mail = new JSONObject[1];
        assertTrue("no cart e-mailed", host.waitFor(() -> {
            for (JSONObject sent : PartyPlanningMessages.outbox()) {
                // If several outbox mails went to this address, the loop keeps the last one.
                if ("sam@example.com".equals(sent.optString("To"))) {
                    mail[0] = sent;
                }
            }
            return mail[0] != null;
        }, 30000));
        // Each product appears as its quantity, x and sku followed by a space, so SU-1 cannot
        // match a longer sku such as SU-10.
        assertTrue(mail[0].getString("Body"), mail[0].getString("Body").contains("1 x SU-1 "));
        assertTrue(mail[0].getString("Body"), mail[0].getString("Body").contains("1 x SU-2 "));
    }

    /** A long press on a cart line shows its discount choices and stays on the cart. */
    @Test
    public void longPressOnALineShowsTheDiscountsOnly() {
        Host host = new Host();
        Activity catalog = cartWithTwoProducts(host);
        ListView rows = cartRows(host, catalog);
        View line = rows.getChildAt(0).findViewById(R.id.stencil__layout_parent);
        // Clears earlier starts so that the final check sees only what the long press might start.
        shadowOf(catalog).clearNextStartedActivities();
        long t = SystemClock.uptimeMillis();
        line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Twenty steps of 100 ms keep the finger down for two seconds of clock time, well past the
        // long-press timeout. The looper is pumped at each step so the timed long-press callback
        // can run.
        for (int i = 0; i < 20; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            host.pump();
        }
        t = SystemClock.uptimeMillis();
        // The up event reads the advanced clock, so it comes two seconds after the down event.
        line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        host.pump();

        // A visible percentage layout means the long press opened that line's discount choices.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.layout_percentage).getVisibility());
        // No activity was started, so the app stayed on the cart.
        assertNull(shadowOf(catalog).getNextStartedActivity());
    }

    /** A line's price typed anew, then one more of it: the stored cart total counts the new quantity. */
    @Test
    public void oneMoreAfterAPriceEditCountsInTheCartTotal() {
        Host host = new Host();
        Activity catalog = cartWithTwoProducts(host);
        ListView rows = cartRows(host, catalog);
        View line = rows.getChildAt(0);
        line.findViewById(R.id.stencil__dynamic_edit_price).performClick();
        EditText price = line.findViewById(R.id.stencil__edit_price);
        price.setText("12.00");
        price.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.pump();
        // The add button is taken from the row as it is after the price edit, not from the earlier
        // view.
        rows.getChildAt(0).findViewById(R.id.stencil__dynamic_catalog_add).performClick();
        host.pump();

        StencilContentUri uri = new StencilContentUri(catalog);
        // Sun lotion 2 x 12.00 and Swim cap 1 x 9.50
        assertTrue(host.waitFor(() -> {
            try (Cursor carts = catalog.getContentResolver().query(uri.getCartsUri(), new String[]{"total"}, "name LIKE ?", new String[]{"Beach order - %"}, null)) {
                // 2 x 12.00 = 24.00, and adding 9.50 gives 33.5; a total kept at the list price or
                // at quantity 1 would not match.
                return carts.moveToFirst() && carts.getDouble(0) == 33.5;
            }
        }, 10000));
    }

    /** The opened cart's list, once it shows both lines. */
    private static ListView cartRows(Host host, Activity catalog) {
        ListView rows = fragment(host, catalog, com.nordenia.partyplanning.core.checkout.CartFragment.class).getView().findViewById(R.id.stencil_cart_items_list);
        // Requires the adapter to count two lines and at least one row to be laid out before the
        // list is used.
        assertTrue(host.waitFor(() -> rows.getCount() == 2 && rows.getChildCount() > 0, 30000));
        return rows;
    }

    /** From the start: a new cart with the Summer catalog's first product, then its second; the cart opened. */
    private static Activity cartWithTwoProducts(Host host) {
        Activity main = Flows.toMainScreen(host, false);
        synced(host, main, "Level_Catalogs");
        Activity catalog = openCatalog(host, main, "Summer");
        addToNewCart(host, catalog, "Beach order");
        // Position 1 is the grid's second product, which is expected to be named Swim cap.
        addProduct(host, catalog, 1, "Swim cap");
        // The pump lets the second add settle before the cart strip is read.
        host.pump();
        openCart(host, catalog, "Beach order");
        return catalog;
    }
}
