package com.nordenia.level.app;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.app.ui.fragments.CheckOutCartPaymentFragment;
import com.nordenia.level.app.ui.fragments.CheckOutCartSummaryFragment;
import com.nordenia.partyplanning.core.checkout.CartFragment;
import com.nordenia.partyplanning.core.checkout.CheckOutCartInfoFragment;
import com.nordenia.stencil.lib.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import standin.level.LevelServices;

import static com.nordenia.stencil.lib.ui.UiScreens.addToNewCart;
import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static com.nordenia.stencil.lib.ui.UiScreens.openCart;
import static com.nordenia.stencil.lib.ui.UiScreens.openCatalog;
import static com.nordenia.stencil.lib.ui.UiScreens.synced;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The payment form checks its fields with the validators its layout names before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class CardFieldsTest {

    @Test
    public void aShortCardNumberAndAnEmptyCvvAreRefusedOnTheForm() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        synced(host, main, "Level_Catalogs");
        Activity catalog = openCatalog(host, main, "Summer");
        addToNewCart(host, catalog, "Beach order");
        openCart(host, catalog, "Beach order");
        View checkout = fragment(host, catalog, CartFragment.class).getView().findViewById(R.id.stencil__checkout_background);
        assertTrue(host.waitFor(checkout::isEnabled, 10000));
        checkout.performClick();
        host.pump();
        fragment(host, catalog, CheckOutCartInfoFragment.class);
        next(catalog);
        fragment(host, catalog, CheckOutCartSummaryFragment.class);
        next(catalog);
        View payment = fragment(host, catalog, CheckOutCartPaymentFragment.class).getView();
        int orders = orders().size();
        int cards = cards().size();

        EditText number = payment.findViewById(R.id.stencil__txt_adapter_input_card);
        EditText cvv = payment.findViewById(R.id.stencil__payment_verification);
        if (!number.isShown()) {
            // the member's saved cards are offered first; the add button opens a new card's fields
            payment.findViewById(R.id.img_add_card).performClick();
        }
        number.setText("4111 22");
        ((EditText) payment.findViewById(R.id.stencil__txt_order_name)).setText("Dana Demo");
        ((EditText) payment.findViewById(R.id.stencil__payment_exp_date)).setText("12-2030");
        next(catalog);
        host.pump();

        assertEquals(catalog.getString(R.string.stencil__enroll_payment_card_number_invalid), String.valueOf(number.getError()));
        assertEquals(catalog.getString(R.string.stencil__enroll_payment_card_verification_required), String.valueOf(cvv.getError()));
        // nothing reached the back office: no card added, no order placed
        assertEquals(cards, cards().size());
        assertEquals(orders, orders().size());
    }

    private static List<JSONObject> orders() {
        synchronized (LevelServices.class) {
            return ReflectionHelpers.getStaticField(LevelServices.class, "ORDERS");
        }
    }

    private static List<JSONObject> cards() {
        synchronized (LevelServices.class) {
            return ReflectionHelpers.<Map<String, List<JSONObject>>>getStaticField(LevelServices.class, "PAYMENT_METHODS").get("1001");
        }
    }

    /** Taps the checkout's Next (or Finish) in the action bar. */
    private static void next(Activity screen) {
        screen.findViewById(R.id.actionbar_right).performClick();
    }
}
