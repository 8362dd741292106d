/*
 * Runs party-closing scenarios on the main screen, each starting from a freshly created party.
 * Closing the host's order opens PartyClosingActivity with the host totals, and closing with an
 * open guest cart is refused. A party dated today can be closed, and deleting a guest cart voids
 * its placed order. Where the UI would take long, state is set up directly: cart items through
 * CartUtils, the party's json_data through the content resolver, and placed orders through
 * PartyPlanningMessages. The helpers at the end find carts by party and host flag, launch the
 * activities a screen starts, and open a party's carts with a guest cart.
 */
package com.nordenia.partyplanning.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.partyplanning.FrameworkTabHost;
import com.nordenia.partyplanning.PpScreens;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.UiScreens;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CreateCartDialogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.OrderItemFragment;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;


import standin.Messages;
import standin.pp.PartyPlanningMessages;

import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host closes the party: "close host order" opens the closing wizard on the host's order.
 * (Its summary, confirmation and payment steps price and place the order with PPGetTotals and
 * PPSubmitOrder, which this flavour's gateway answers in the level back office's own form, so
 * the wizard is followed up to the party totals.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})
public class PartyClosingTest {

    @Test
    public void closingWizardStartsOnTheHostOrder() {
        Host host = new Host();
        Activity main = PpScreens.toMainScreen(host);
        long partyId = PartyTest.createParty(host, main, "Closing tasting");
        // The sampler order is placed and awaited as shipped before the host order is added.
        PartyTest.placeSamplerOrder(host, PartyTest.toSamplerInfo(host, main), partyId);
        assertTrue("sampler order not shipped", host.waitFor(() -> shipped(partyId), 20000));
        // The host's own order: one product in the host cart, as the catalog's "add" leaves it.
        OrderItem lotion = new OrderItem();
        lotion.Sku = "SU-1";
        lotion.Description = "Sun lotion";
        // Price and OriginPrice are both 16.0, which the host-order total later shows as 16.00.
        lotion.Price = 16.0;
        lotion.OriginPrice = 16.0;
        lotion.catalogId = "Summer";
        // Adds the item straight into the party's host cart, found by hostCart, instead of going
        // through the catalog screens.
        new CartUtils((FragmentActivity) main).addItemNewCart(hostCart(main, partyId), lotion);

        ((MainActivity) main).replaceFragment(new PartyPartiesOrdersFragment());
        // The party's row opens its carts screen, PartyCartsOrderFragment.
        PartyTest.partyRow(host, fragment(host, main, PartyPartiesOrdersFragment.class), partyId)
                .findViewById(R.id.linear_cart_container).performClick();
        host.pump();
        PartyCartsOrderFragment party = fragment(host, main, PartyCartsOrderFragment.class);
        RecyclerView carts = party.getView().findViewById(R.id.partyplanning__order_list_open);
        // The RecyclerView creates row views only after measure and layout; the 1080 by 1920 size
        // gives the rows room, so findViewHolderForAdapterPosition(0) finds a holder.
        carts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        carts.layout(0, 0, 1080, 1920);
        // Row 0 is taken as the host's cart; the order screen it opens is checked below by waiting
        // for its checkout button.
        carts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_linear_container).performClick();
        host.pump();
        OrderItemFragment hostOrder = fragment(host, main, OrderItemFragment.class);
        View close = hostOrder.getView().findViewById(R.id.stencil__checkout_order);
        // The checkout button is expected to turn enabled once the host order has its item, within
        // 20 seconds.
        assertTrue("host order empty", host.waitFor(close::isEnabled, 20000));
        close.performClick();

        // The click only requests PartyClosingActivity; started() picks up that intent and
        // launches the activity on the host.
        Activity closing = started(host, main, PartyClosingActivity.class);
        fragment(host, closing, PartyClosingHostCartFragment.class);
        // From the host cart step, next leads to the info step, whose host order field must read
        // 16.00.
        PartyTest.next(host, closing);
        View totals = fragment(host, closing, PartyClosingInfoFragment.class).getView();
        TextView hostSales = totals.findViewById(R.id.partyplanning_host_order);
        assertTrue("host order " + hostSales.getText() + "\n" + Host.screen(closing),
                host.waitFor(() -> "16.00".equals(hostSales.getText().toString()), 20000));
    }

    @Test
    public void closePartyFromTheClosedTabSeesTheOpenGuestCart() {
        Host host = new Host();
        Activity main = PpScreens.toMainScreen(host);
        long partyId = PartyTest.createParty(host, main, "Open guest tasting");
        // An open guest cart is what the close party action must refuse.
        PartyCartsOrderFragment party = partyWithGuestCart(host, main, partyId);

        // On the closed tab, close party still finds the open guest cart.
        ((TabHost) party.getView().findViewById(R.id.tabHostOrder)).setCurrentTab(1);
        // The tab switch relies on the FrameworkTabHost shadow set in @Config, which lets the
        // framework's TabHost track its current tab.
        host.pump();
        party.getView().findViewById(R.id.partyplanning__close_party).performClick();
        host.pump();
        String notReady = main.getString(R.string.party_planning_closing_not_ready_dialog_message);
        // Checks every shown dialog, not just the top one, for the not-ready message.
        assertTrue("not told the party is not ready\n" + Host.screen(main), host.waitFor(() -> {
            for (View shown : Flows.shownDialogs(main)) {
                TextView message = shown.findViewById(R.id.stencil_dialog_message);
                if (message != null && notReady.equals(message.getText().toString())) {
                    return true;
                }
            }
            return false;
        }, 20000));
    }

    /** A party dated today, as the parties feed keeps it with its time of day, closes on its date. */
    @Test
    public void aPartyDatedTodayCanBeClosed() throws Exception {
        Host host = new Host();
        Activity main = PpScreens.toMainScreen(host);
        long partyId = PartyTest.createParty(host, main, "Today tasting");
        StencilContentUri uri = new StencilContentUri(main);
        String[] party = {String.valueOf(partyId)};
        // Reads the party row's json_data, replaces PartyDate and writes it back under the same
        // party_id selection. The quoted T10:00:00 is literal, so the value is today's date at
        // that fixed time.
        try (Cursor c = main.getContentResolver().query(uri.getPartiesUri(), new String[]{"json_data"}, "party_id=?", party, null)) {
            assertTrue(c.moveToFirst());
            ContentValues today = new ContentValues();
            today.put("json_data", new JSONObject(c.getString(0))
                    .put("PartyDate", new SimpleDateFormat("yyyy-MM-dd'T'10:00:00", Locale.US).format(new Date())).toString());
            main.getContentResolver().update(uri.getPartiesUri(), today, "party_id=?", party);
        }
        ((MainActivity) main).replaceFragment(new PartyPartiesOrdersFragment());
        PartyTest.partyRow(host, fragment(host, main, PartyPartiesOrdersFragment.class), partyId)
                .findViewById(R.id.linear_cart_container).performClick();
        host.pump();
        fragment(host, main, PartyCartsOrderFragment.class).getView().findViewById(R.id.partyplanning__close_party).performClick();
        host.pump();
        List<View> dialogs = Flows.shownDialogs(main);
        // The newest dialog is the last in the list, and it must hold the close-party
        // confirmation, not the not-ready message.
        assertEquals(main.getString(R.string.party_planning_close_party_message_dialog),
                ((TextView) dialogs.get(dialogs.size() - 1).findViewById(R.id.stencil_dialog_message)).getText().toString());
    }

    /** Deleting a guest's cart that holds her placed, still editable order voids that order. */
    @Test
    public void deletingAGuestCartVoidsItsOrder() throws Exception {
        Host host = new Host();
        Activity main = PpScreens.toMainScreen(host);
        long partyId = PartyTest.createParty(host, main, "Voided tasting");
        partyWithGuestCart(host, main, partyId);
        // Her order as the back office placed it, and as her cart keeps it.
        PartyPlanningMessages.orderPlaced(new JSONObject().put("OrderId", "V-1").put("PartyId", String.valueOf(partyId)));
        // The cart's extra data is this CheckOutPojo as JSON, which ties the guest cart to order
        // V-1 and to the party.
        CheckOutPojo order = new CheckOutPojo();
        order.cartId = guestCart(main, partyId);
        order.partyId = String.valueOf(partyId);
        order.Order.OrderID = "V-1";
        new CartUtils((FragmentActivity) main).updateExtraData(order.cartId, new Gson().toJson(order));

        ((MainActivity) main).replaceFragment(new PartyPartiesOrdersFragment());
        PartyTest.partyRow(host, fragment(host, main, PartyPartiesOrdersFragment.class), partyId)
                .findViewById(R.id.linear_cart_container).performClick();
        host.pump();
        RecyclerView carts = fragment(host, main, PartyCartsOrderFragment.class).getView().findViewById(R.id.partyplanning__order_list_open);
        carts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        carts.layout(0, 0, 1080, 1920);
        // Finds the view showing Gina Guest and climbs its parents up to the RecyclerView's direct
        // child, which is that cart's row.
        View guest = UiScreens.text(host, carts, "Gina Guest");
        while (guest.getParent() != carts) {
            guest = (View) guest.getParent();
        }
        guest.findViewById(R.id.item_linear_container).performClick();
        host.pump();
        OrderItemFragment guestOrder = fragment(host, main, OrderItemFragment.class);
        guestOrder.getView().findViewById(R.id.stencil__delete_imageview).performClick();
        host.pump();
        List<View> dialogs = Flows.shownDialogs(main);
        // OK on the newest dialog confirms the delete, after which the order fragment must be
        // removed.
        dialogs.get(dialogs.size() - 1).findViewById(R.id.stencil_dialog_message_ok).performClick();
        assertTrue(host.waitFor(() -> !guestOrder.isAdded(), 20000));
        // voided already: the back office no longer knows the order
        JSONObject again = (JSONObject) Messages.reply("PPVoidOrder", new JSONObject().put("OrderId", "V-1"));
        assertEquals("PP300", again.getJSONObject("Error").getString("ErrorCode"));
    }

    /** The activity the screen starts, launched as the system does. */
    static Activity started(Host host, Activity from, Class<? extends Activity> type) {
        // A one-element array lets the lambda hand back the intent it polled.
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes each started intent off the shadow's queue, so the poll
        // stops at the first one, whose class must then be the expected type.
        assertTrue("nothing started: " + PpScreens.dialogMessage(from) + "\n" + Host.screen(from),
                host.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 20000));
        // Class names are compared, since the intent only names its component.
        assertTrue("started " + next[0], type.getName().equals(next[0].getComponent().getClassName()));
        return host.launch(type, next[0]);
    }

    static boolean shipped(long partyId) {
        // Checked exceptions from the lookup become AssertionError, so callers such as a waitFor
        // condition need no try block and a failure ends the test.
        try {
            return PartyPlanningMessages.samplerShipped(String.valueOf(partyId));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String guestCart(Activity screen, long partyId) {
        // Selects the party's non-host cart (is_host=0) and returns the first row's cart_id; with
        // no sort order given, which guest cart comes first is up to the provider.
        try (Cursor c = screen.getContentResolver().query(new StencilContentUri(screen).getCartsUri(),
                new String[]{"cart_id"}, "party_id=? AND is_host=0", new String[]{String.valueOf(partyId)}, null)) {
            assertTrue("no guest cart", c.moveToFirst());
            return c.getString(0);
        }
    }

    static String hostCart(Activity screen, long partyId) {
        // Same query with is_host=1 for the host cart; a missing cart fails the test instead of
        // returning null.
        try (Cursor c = screen.getContentResolver().query(new StencilContentUri(screen).getCartsUri(),
                new String[]{"cart_id"}, "party_id=? AND is_host=1", new String[]{String.valueOf(partyId)}, null)) {
            assertTrue("no host cart", c.moveToFirst());
            return c.getString(0);
        }
    }

    /** Opens the party's carts and adds a guest cart, still open, as the new cart's dialog adds it. */
    private static PartyCartsOrderFragment partyWithGuestCart(Host host, Activity main, long partyId) {
        ((MainActivity) main).replaceFragment(new PartyPartiesOrdersFragment());
        PartyTest.partyRow(host, fragment(host, main, PartyPartiesOrdersFragment.class), partyId)
                .findViewById(R.id.linear_cart_container).performClick();
        host.pump();
        PartyCartsOrderFragment party = fragment(host, main, PartyCartsOrderFragment.class);
        // Waits for the Level_Catalogs sync and then for discriminators, for up to 120 seconds,
        // before shop now is tapped.
        UiScreens.synced(host, main, "Level_Catalogs");
        assertTrue("no products", host.waitFor(() -> party.getDiscriminators("").length() > 0, 120000));
        party.getView().findViewById(R.id.partyplanning__shop_now).performClick();
        host.pump();
        View dialog = fragment(host, main, CreateCartDialogFragment.class).getView();
        PartyTest.type(dialog, R.id.stencil__shoppingcart_name, "Gina Guest");
        // Saving the named cart in CreateCartDialogFragment adds the guest cart to the party,
        // still open.
        dialog.findViewById(R.id.stencil__shoppingcart_save_button).performClick();
        host.pump();
        return party;
    }
}
