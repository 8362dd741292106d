package com.nordenia.level.app;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.app.ui.fragments.CheckOutCartPaymentFragment;
import com.nordenia.level.app.ui.fragments.CheckOutCartSummaryFragment;
import com.nordenia.level.app.ui.fragments.InvoiceDialogFragment;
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
import static com.nordenia.stencil.lib.ui.UiScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Checking out a catalog cart: customer, summary priced by the back office, payment with a new card. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    @Test
    public void memberChecksOutACartPayingByCard() throws Exception {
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

        // the customer step shows the member's own details; the back office prices the summary
        text(host, fragment(host, catalog, CheckOutCartInfoFragment.class).getView(), "1001 Level Way");
        next(catalog);
        text(host, fragment(host, catalog, CheckOutCartSummaryFragment.class).getView(), "$ 25.07");
        next(catalog);
        View payment = fragment(host, catalog, CheckOutCartPaymentFragment.class).getView();
        // the member has a saved card: the add-card icon opens the new card's number field
        View addCard = payment.findViewById(R.id.img_add_card);
        assertTrue(host.waitFor(() -> "ADD".equals(addCard.getTag()), 10000));
        addCard.performClick();
        ((EditText) payment.findViewById(R.id.stencil__txt_adapter_input_card)).setText("4111111111111111");
        ((EditText) payment.findViewById(R.id.stencil__txt_order_name)).setText("Dana Demo");
        ((EditText) payment.findViewById(R.id.stencil__payment_exp_date)).setText("12-2030");
        ((EditText) payment.findViewById(R.id.stencil__payment_verification)).setText("123");
        next(catalog);

        InvoiceDialogFragment done = fragment(host, catalog, InvoiceDialogFragment.class);
        List<JSONObject> orders = ReflectionHelpers.getStaticField(LevelServices.class, "ORDERS");
        synchronized (LevelServices.class) {
            JSONObject order = orders.get(orders.size() - 1);
            assertEquals("1001", order.getString("UserID"));
            // paid with the card just entered, which the back office keeps as the member's newest payment method
            List<JSONObject> cards = ReflectionHelpers.<Map<String, List<JSONObject>>>getStaticField(LevelServices.class, "PAYMENT_METHODS").get("1001");
            assertEquals(cards.get(cards.size() - 1).getString("Id"), order.getString("PaymentMethodId"));
            assertTrue(cards.size() > 1);
            assertEquals(25.07, order.getJSONArray("Totals").getJSONObject(0).getDouble("OrderTotal"), 0.001);
            assertTrue(LevelScreens.texts(done.getDialog().getWindow().getDecorView()).toString(),
                    LevelScreens.texts(done.getDialog().getWindow().getDecorView()).contains(
                            "Confirmation my order success: " + order.getString("OrderID")));
        }
    }

    /** Taps the checkout's Next (or Finish) in the action bar. */
    private static void next(Activity screen) {
        screen.findViewById(R.id.actionbar_right).performClick();
    }
}
