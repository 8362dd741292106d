package com.nordenia.partyplanning.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.partyplanning.FrameworkTabHost;
import com.nordenia.partyplanning.PpScreens;
import com.nordenia.partyplanning.ui.activities.PartySamplerOrderActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.UiScreens;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CreateCartDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.pp.PartyPlanningMessages;

import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The party jobs, from the party form the party list opens on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PartyTest {

    @Test
    public void memberCreatesAParty() {
        Host host = new Host();
        Activity main = PpScreens.toMainScreen(host);
        createParty(host, main, "Spring tasting");
    }

    @Test
    public void hostGetsASamplerOrderForTheNewParty() {
        Host host = new Host();
        Activity main = PpScreens.toMainScreen(host);
        long partyId = createParty(host, main, "Sampler tasting");
        placeSamplerOrder(host, toSamplerInfo(host, main), partyId);
    }

    @Test
    public void aPartyTheServerRefusesStartsNoSamplerOrder() {
        Host host = new Host();
        Activity main = PpScreens.toMainScreen(host);
        // The host's last name is left out, so the back office refuses the party.
        partyForm(host, main, "Hostless tasting", "");
        main.findViewById(R.id.actionbar_right).performClick();
        host.pump();
        assertTrue("no refusal shown\n" + Host.screen(main),
                host.waitFor(() -> "The party needs a host".equals(PpScreens.dialogMessage(main)), 20000));
        assertTrue(Flows.dialogOk(main));
        host.pump();
        // The refusal only informs: nothing follows it, neither a sampler order nor its dialogs.
        assertEquals(null, PpScreens.dialogMessage(main));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(0, storedParty(main, "Hostless tasting"));
    }

    /** From the sampler order's shipping step, pays by card and places the order. */
    static void placeSamplerOrder(Host host, Activity sampler, long partyId) {
        next(host, sampler);
        SamplerOrderPaymentFragment payment = fragment(host, sampler, SamplerOrderPaymentFragment.class);
        card(payment.getView());
        next(host, sampler);
        assertTrue("no sampler order placed\n" + Host.screen(sampler),
                host.waitFor(() -> PartyPlanningMessages.hasSamplerOrder(String.valueOf(partyId)), 20000));
    }

    static void card(View form) {
        type(form, R.id.stencil__payment_credit_card_name, "Dana Demo");
        type(form, R.id.stencil__payment_credit_card_number, "4111111111111111");
        type(form, R.id.stencil__payment_exp_date, "12-2030");
        type(form, R.id.stencil__payment_verification, "123");
    }

    @Test
    @Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})
    public void guestCartJoinsThePartyShownInThePartyList() {
        Host host = new Host();
        Activity main = PpScreens.toMainScreen(host);
        long partyId = createParty(host, main, "Guest tasting");
        // The party list as the party form's "later" answer opens it (the app's other callers
        // open it after a checkout).
        ((MainActivity) main).replaceFragment(new PartyPartiesOrdersFragment());
        PartyPartiesOrdersFragment list = fragment(host, main, PartyPartiesOrdersFragment.class);
        View row = partyRow(host, list, partyId);
        assertEquals("1", ((TextView) row.findViewById(R.id.partyplanning__quantity_cards)).getText().toString());
        row.findViewById(R.id.linear_cart_container).performClick();
        host.pump();
        PartyCartsOrderFragment carts = fragment(host, main, PartyCartsOrderFragment.class);
        // The new cart's dialog takes the default catalog and the buyer types of its products.
        UiScreens.synced(host, main, "Level_Catalogs");
        assertTrue("no products", host.waitFor(() -> carts.getDiscriminators("").length() > 0, 120000));
        carts.getView().findViewById(R.id.partyplanning__shop_now).performClick();
        host.pump();
        View dialog = fragment(host, main, CreateCartDialogFragment.class).getView();
        type(dialog, R.id.stencil__shoppingcart_name, "Gina Guest");
        dialog.findViewById(R.id.stencil__shoppingcart_save_button).performClick();
        host.pump();
        main.onBackPressed();
        host.pump();
        list = fragment(host, main, PartyPartiesOrdersFragment.class);
        assertEquals("2", ((TextView) partyRow(host, list, partyId).findViewById(R.id.partyplanning__quantity_cards)).getText().toString());
    }

    /** The party list's row of that party, laid out as on a phone. */
    static View partyRow(Host host, PartyPartiesOrdersFragment list, long partyId) {
        RecyclerView parties = list.getView().findViewById(R.id.partyplanning__view_list_party_open);
        View[] row = new View[1];
        assertTrue("party " + partyId + " not listed", host.waitFor(() -> {
            parties.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            parties.layout(0, 0, 1080, 1920);
            for (int i = 0; i < parties.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder holder = parties.findViewHolderForAdapterPosition(i);
                if (holder != null && String.valueOf(partyId).equals(((TextView) holder.itemView.findViewById(R.id.partyplanning__party_id)).getText().toString())) {
                    row[0] = holder.itemView;
                    return true;
                }
            }
            return false;
        }, 20000));
        return row[0];
    }

    /**
     * From the new party's success dialog to the sampler order (as the form opens it), picks the
     * first sample and goes on to the shipping step; returns the sampler order screen.
     */
    static Activity toSamplerInfo(Host host, Activity main) {
        assertTrue(Flows.dialogOk(main));
        Activity sampler = host.follow(20000);
        assertTrue("opened " + sampler, sampler instanceof PartySamplerOrderActivity);
        SamplerOrderProductsFragment products = fragment(host, sampler, SamplerOrderProductsFragment.class);
        RecyclerView samples = products.getView().findViewById(R.id.recycler_products);
        assertTrue("no samples\n" + Host.screen(sampler), host.waitFor(() -> samples.getAdapter().getItemCount() > 0, 20000));
        samples.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        samples.layout(0, 0, 1080, 1920);
        samples.findViewHolderForAdapterPosition(0).itemView.performClick();
        next(host, sampler);
        fragment(host, sampler, SamplerOrderInfoFragment.class);
        return sampler;
    }

    /** Opens the new-party form, fills it, looks the zip up and saves; returns the party's id. */
    static long createParty(Host host, Activity main, String name) {
        View v = partyForm(host, main, name, "Host");
        v.findViewById(R.id.partyplanning_host_shipping_lookup_zip).performClick();
        pickFirst(host);
        assertEquals("Chicago", ((EditText) v.findViewById(R.id.partyplanning__host_ship_city)).getText().toString());

        main.findViewById(R.id.actionbar_right).performClick();
        host.pump();
        long[] id = new long[1];
        assertTrue("party not stored\n" + Host.screen(main), host.waitFor(() -> (id[0] = storedParty(main, name)) > 0, 20000));
        return id[0];
    }

    /** Opens the new party form and fills the party and its host Hana; returns the form's view. */
    static View partyForm(Host host, Activity main, String name, String hostLastName) {
        View v = newPartyForm(host, main).getView();
        type(v, R.id.partyplanning__party_name, name);
        type(v, R.id.partyplanning__party_date, "2027-04-10");
        type(v, R.id.partyplanning__party_start_time, "18:00");
        type(v, R.id.partyplanning__party_end_time, "21:00");
        type(v, R.id.partyplanning__host_first_name, "Hana");
        type(v, R.id.partyplanning__host_last_name, hostLastName);
        type(v, R.id.partyplanning__host_email, "hana@example.com");
        type(v, R.id.partyplanning__host_phone, "5551234567");
        type(v, R.id.partyplanning__host_ship_address1, "1 Main St");
        type(v, R.id.partyplanning__host_ship_zip, "60601");
        return v;
    }

    /** The party list's "new party" opens the form with these arguments. */
    static CreatePartyFragment newPartyForm(Host host, Activity main) {
        CreatePartyFragment newParty = new CreatePartyFragment();
        Bundle extra = new Bundle();
        extra.putBoolean("fromParty", true);
        extra.putBoolean("showSendHost", true);
        extra.putBoolean("isOfflineParty", false);
        newParty.setArguments(extra);
        ((MainActivity) main).replaceFragment(newParty);
        return fragment(host, main, CreatePartyFragment.class);
    }

    /** Picks the first entry of the list dialog the screen shows (e.g. the zip lookup's places). */
    static void pickFirst(Host host) {
        assertTrue("no list shown", host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.pump();
    }

    static void next(Host host, Activity screen) {
        screen.findViewById(R.id.actionbar_right).performClick();
        host.pump();
    }

    static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** The server id of the party of that name the device keeps, or 0. */
    static long storedParty(Activity screen, String name) {
        try (Cursor c = screen.getContentResolver().query(new StencilContentUri(screen).getPartiesUri(),
                new String[]{"party_id"}, "name=?", new String[]{name}, null)) {
            return c != null && c.moveToFirst() ? c.getLong(0) : 0;
        }
    }
}
