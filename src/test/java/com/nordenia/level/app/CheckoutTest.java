package com.nordenia.level.app;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.app.ui.fragments.CheckOutCartAutoShipFragment;
import com.nordenia.level.app.ui.fragments.CheckOutCartAutomateFragment;
import com.nordenia.level.app.ui.fragments.CheckOutCartPaymentFragment;
import com.nordenia.level.app.ui.fragments.CheckOutCartSummaryFragment;
import com.nordenia.level.app.ui.fragments.InvoiceDialogFragment;
import com.nordenia.partyplanning.core.checkout.CartFragment;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.partyplanning.core.checkout.CheckOutCartInfoFragment;
import com.nordenia.stencil.lib.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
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
import static org.robolectric.Shadows.shadowOf;

/**
 * Checking out a catalog cart: customer, the autoship the member may ask for, summary priced by the
 * back office, payment with a new card.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    @Test
    public void memberChecksOutACartPayingByCard() throws Exception {
        Host host = new Host();
        Activity catalog = toCheckout(host);
        int autoships = autoships().size();
        int placed = orders().size();

        // the customer step shows the member's own details; no autoship is asked for; the back office prices the summary
        text(host, fragment(host, catalog, CheckOutCartInfoFragment.class).getView(), "1001 Level Way");
        next(catalog);
        fragment(host, catalog, CheckOutCartAutomateFragment.class).getView().findViewById(R.id.stencil_automate_later).performClick();
        host.pump();
        text(host, fragment(host, catalog, CheckOutCartSummaryFragment.class).getView(), "$ 25.07");
        next(catalog);
        pay(host, catalog);

        InvoiceDialogFragment done = fragment(host, catalog, InvoiceDialogFragment.class);
        List<JSONObject> orders = orders();
        synchronized (LevelServices.class) {
            assertEquals(placed + 1, orders.size());
            assertEquals(autoships, autoships().size());
            JSONObject order = orders.get(orders.size() - 1);
            assertEquals("1001", order.getString("UserID"));
            // paid with the card just entered, which the back office keeps as the member's newest payment method
            List<JSONObject> cards = cards();
            assertEquals(cards.get(cards.size() - 1).getString("Id"), order.getString("PaymentMethodId"));
            assertTrue(cards.size() > 1);
            assertEquals(25.07, order.getJSONArray("Totals").getJSONObject(0).getDouble("OrderTotal"), 0.001);
            assertTrue(LevelScreens.texts(done.getDialog().getWindow().getDecorView()).toString(),
                    LevelScreens.texts(done.getDialog().getWindow().getDecorView()).contains(
                            "Confirmation my order success: " + order.getString("OrderID")));
        }
    }

    @Test
    public void memberAsksForAnAutoshipAtCheckout() throws Exception {
        Host host = new Host();
        Activity catalog = toCheckout(host);
        int autoships = autoships().size();
        int placed = orders().size();

        fragment(host, catalog, CheckOutCartInfoFragment.class);
        next(catalog);
        fragment(host, catalog, CheckOutCartAutomateFragment.class).getView().findViewById(R.id.stencil_automate_proceed).performClick();
        host.pump();
        // the autoship step lists the cart's line; Next with no day and no month is refused, then the member picks the
        // first day and the second month offered (in December, February: the next year's)
        View step = fragment(host, catalog, CheckOutCartAutoShipFragment.class).getView();
        text(host, step, "Sun lotion");
        next(catalog);
        host.pump();
        assertEquals(catalog.getString(R.string.stencil__autoship_day_required), String.valueOf(((EditText) step.findViewById(R.id.stencil__txt_adapter_autoship_day)).getError()));
        assertEquals(catalog.getString(R.string.stencil__autoship_month_required), String.valueOf(((EditText) step.findViewById(R.id.stencil__txt_adapter_autoship_month)).getError()));
        assertTrue(((FragmentActivity) catalog).getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof CheckOutCartSummaryFragment));
        pick(host, step.findViewById(R.id.stencil__txt_adapter_autoship_day), 0);
        pick(host, step.findViewById(R.id.stencil__txt_adapter_autoship_month), 1);
        next(catalog);
        fragment(host, catalog, CheckOutCartSummaryFragment.class);
        next(catalog);
        pay(host, catalog);

        fragment(host, catalog, InvoiceDialogFragment.class);
        synchronized (LevelServices.class) {
            assertEquals(placed + 1, orders().size());
            List<JSONObject> now = autoships();
            assertEquals(autoships + 1, now.size());
            JSONObject autoship = now.get(now.size() - 1);
            assertEquals("SU-1", autoship.getJSONArray("Details").getJSONObject(0).getString("ProductSKU"));
            String nextRun = autoship.getJSONObject("Info").getString("NextRunDate");
            assertTrue(nextRun, nextRun.endsWith("-01") && nextRun.compareTo(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())) > 0);
        }
    }

    /** With the autoship's only line taken down to none there is nothing to ship: the step asks for no day and no month. */
    @Test
    public void anAutoshipWithNoItemLeftIsSkipped() throws Exception {
        Host host = new Host();
        Activity catalog = toCheckout(host);
        fragment(host, catalog, CheckOutCartInfoFragment.class);
        next(catalog);
        fragment(host, catalog, CheckOutCartAutomateFragment.class).getView().findViewById(R.id.stencil_automate_proceed).performClick();
        host.pump();
        View step = fragment(host, catalog, CheckOutCartAutoShipFragment.class).getView();
        text(host, step, "Sun lotion");
        ListView lines = step.findViewById(R.id.summary_initial_order_lv);
        lines.getChildAt(0).findViewById(R.id.stencil__dynamic_catalog_delete).performClick();
        host.pump();
        assertEquals(View.GONE, step.findViewById(R.id.stencil__txt_adapter_autoship_day).getVisibility());
        assertEquals(View.GONE, step.findViewById(R.id.stencil__txt_adapter_autoship_month).getVisibility());
    }

    /** A billing street with an ampersand reaches the back office whole with the new card. */
    @Test
    public void aBillingStreetWithAnAmpersandIsKeptWhole() throws Exception {
        Host host = new Host();
        Activity catalog = toPayment(host);
        View payment = newCard(host, catalog);
        ((EditText) payment.findViewById(R.id.stencil__txt_order_address1)).setText("Main & 2nd");
        next(catalog);

        fragment(host, catalog, InvoiceDialogFragment.class);
        synchronized (LevelServices.class) {
            List<JSONObject> cards = cards();
            assertEquals("Main & 2nd", cards.get(cards.size() - 1).getJSONObject("BillAddress").getString("Street1"));
        }
    }

    /** The payment form checks its fields with the validators its layout names before anything is sent. */
    @Test
    public void aShortCardNumberAndAnEmptyCvvAreRefusedOnTheForm() throws Exception {
        Host host = new Host();
        Activity catalog = toPayment(host);
        View payment = fragment(host, catalog, CheckOutCartPaymentFragment.class).getView();
        int orders = orders().size();
        int cards = cards().size();

        View addCard = payment.findViewById(R.id.img_add_card);
        assertTrue(host.waitFor(() -> "ADD".equals(addCard.getTag()), 10000));
        addCard.performClick();
        EditText number = payment.findViewById(R.id.stencil__txt_adapter_input_card);
        EditText cvv = payment.findViewById(R.id.stencil__payment_verification);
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

    /** From the start: a new Summer cart with its first product, then the cart's checkout. */
    private static Activity toCheckout(Host host) {
        // each test is a new start of the app, whose wizard keeps one instance per process
        ReflectionHelpers.setStaticField(CheckOutCartFragment.class, "checkOutCartFragment", null);
        Activity main = Flows.toMainScreen(host, false);
        synced(host, main, "Level_Catalogs");
        Activity catalog = openCatalog(host, main, "Summer");
        addToNewCart(host, catalog, "Beach order");
        openCart(host, catalog, "Beach order");
        View checkout = fragment(host, catalog, CartFragment.class).getView().findViewById(R.id.stencil__checkout_background);
        assertTrue(host.waitFor(checkout::isEnabled, 10000));
        checkout.performClick();
        host.pump();
        return catalog;
    }

    /** From the start to the payment step: the member's own details, no autoship, the priced summary. */
    private static Activity toPayment(Host host) {
        Activity catalog = toCheckout(host);
        fragment(host, catalog, CheckOutCartInfoFragment.class);
        next(catalog);
        fragment(host, catalog, CheckOutCartAutomateFragment.class).getView().findViewById(R.id.stencil_automate_later).performClick();
        host.pump();
        fragment(host, catalog, CheckOutCartSummaryFragment.class);
        next(catalog);
        return catalog;
    }

    /** Pays with a new card on the payment step. */
    private static void pay(Host host, Activity catalog) {
        newCard(host, catalog);
        next(catalog);
    }

    /** Fills a new card's form on the payment step; the payment step's view is returned. */
    private static View newCard(Host host, Activity catalog) {
        View payment = fragment(host, catalog, CheckOutCartPaymentFragment.class).getView();
        // the member has a saved card: the add-card icon opens the new card's number field
        View addCard = payment.findViewById(R.id.img_add_card);
        assertTrue(host.waitFor(() -> "ADD".equals(addCard.getTag()), 10000));
        addCard.performClick();
        ((EditText) payment.findViewById(R.id.stencil__txt_adapter_input_card)).setText("4111111111111111");
        ((EditText) payment.findViewById(R.id.stencil__txt_order_name)).setText("Dana Demo");
        ((EditText) payment.findViewById(R.id.stencil__payment_exp_date)).setText("12-2030");
        ((EditText) payment.findViewById(R.id.stencil__payment_verification)).setText("123");
        return payment;
    }

    /** Touches a pick field, then taps the first choice of the list it pops up. */
    private static void pick(Host host, View field, int position) {
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        host.pump();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView choices = popup.getContentView().findViewById(R.id.lv_states);
        choices.performItemClick(null, position, choices.getItemIdAtPosition(position));
        host.pump();
    }

    private static List<JSONObject> orders() {
        return ReflectionHelpers.getStaticField(LevelServices.class, "ORDERS");
    }

    private static List<JSONObject> cards() {
        return ReflectionHelpers.<Map<String, List<JSONObject>>>getStaticField(LevelServices.class, "PAYMENT_METHODS").get("1001");
    }

    private static List<JSONObject> autoships() {
        synchronized (LevelServices.class) {
            return new ArrayList<>(ReflectionHelpers.<Map<String, List<JSONObject>>>getStaticField(LevelServices.class, "AUTOSHIPS")
                    .getOrDefault("1001", new ArrayList<>()));
        }
    }

    /** Taps the checkout's Next (or Finish) in the action bar. */
    private static void next(Activity screen) {
        screen.findViewById(R.id.actionbar_right).performClick();
    }
}
