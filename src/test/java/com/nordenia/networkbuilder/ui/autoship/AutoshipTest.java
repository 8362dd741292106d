/*
 * Drives the autoship wizard from the main screen's AutoShip menu entry. productsStep waits until
 * the local catalogue holds autoship products, opens the entry, moves past the autoships list, and
 * returns the products step once its list is filled. infoStep builds on it: it adds one product,
 * picks the first shipping method, month and day, and returns the info step's view. The tests then
 * check the subtotal, a full placement paid with the saved card, and the state field's reaction to
 * a tap. The placement is checked against LevelServices' static maps.
 */
package com.nordenia.networkbuilder.ui.autoship;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.level.app.ui.fragments.AutoShipsFragment;
import com.nordenia.level.app.ui.fragments.AutoshipPaymentFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.level.LevelServices;

import static com.nordenia.networkbuilder.NbScreens.*;
import static com.nordenia.partyplanning.PpScreens.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Starting an autoship from the main screen's menu, shipped to the member and paid with the saved card. */
@RunWith(RobolectricTestRunner.class)
public class AutoshipTest {

    @Test
    public void takingTheOnlyProductOutTakesTheSubtotalBackToZero() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        AutoShipFragment products = productsStep(host, main);

        // The product ListView is a private field of the list widget, read by reflection.
        ListView list = ReflectionHelpers.getField(products.getView().findViewById(R.id.limu__initialorder_products_list), "moreProductsList");
        TextView subtotal = products.getView().findViewById(R.id.networkbuilder__order_subtotal);
        // Baseline subtotal text with nothing in the order.
        String none = subtotal.getText().toString();
        // getView builds row 0 outside the on-screen list, yet its plus and minus buttons must
        // still change the subtotal below.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.limu__product_increase_button).performClick();
        assertNotEquals(none, subtotal.getText().toString());
        row.findViewById(R.id.limu__product_substract_button).performClick();
        // One plus then one minus must restore the exact starting text, so a quantity of zero
        // shows the same subtotal as an empty order.
        assertEquals(none, subtotal.getText().toString());
    }

    @Test
    public void memberStartsAnAutoship() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        infoStep(host, main);
        next(host, main);
        waitForStep(host, main, SummaryFragment.class);
        next(host, main);
        View payment = waitForStep(host, main, AutoshipPaymentFragment.class).getView();
        // the member's saved card, with its security code
        PopupEditAdapter cards = payment.findViewById(R.id.stencil__txt_adapter_autoship_card);
        // The card field's array stays null until the saved cards load. pick only opens the pop-up
        // list when array is set, so picking earlier would choose nothing.
        assertTrue(host.waitFor(() -> ReflectionHelpers.getField(cards, "array") != null, 10000));
        pick(host, main, cards);
        ((TextView) payment.findViewById(R.id.stencil__payment_verification)).setText("123");
        next(host, main);
        // the success dialog reads right
        assertTrue(host.waitFor(() -> {
            // Every dialog fragment that has a dialog is searched; the check returns true at the
            // first window showing the success text.
            for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                    ArrayList<View> found = new ArrayList<>();
                    ((DialogFragment) f).getDialog().getWindow().getDecorView()
                            .findViewsWithText(found, "Your autoship has been placed.", View.FIND_VIEWS_WITH_TEXT);
                    if (!found.isEmpty()) {
                        return true;
                    }
                }
            }
            return false;
        }, 20000));
        // Autoships are keyed by member id; 1001 is the signed-in member.
        List<JSONObject> autoships = ReflectionHelpers.<Map<String, List<JSONObject>>>getStaticField(LevelServices.class, "AUTOSHIPS").get("1001");
        synchronized (LevelServices.class) {
            // The saved card and the autoship list are read while holding the LevelServices class
            // monitor.
            JSONObject saved = ReflectionHelpers.<Map<String, List<JSONObject>>>getStaticField(LevelServices.class, "PAYMENT_METHODS").get("1001").get(0);
            // The new autoship must be the second entry, after the one the autoships list already
            // showed as activated.
            assertEquals(2, autoships.size());
            // The new autoship must reference the member's first saved payment method by its Id.
            assertEquals(saved.getString("Id"), autoships.get(1).getJSONObject("Info").getString("PaymentMethodId"));
        }
    }

    @Test
    public void tapAtTheRightEdgeOfTheStateKeepsTheState() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        View info = infoStep(host, main);
        // the state shows no clear button, so a tap at its right edge leaves it as it is
        TextView state = info.findViewById(R.id.networkbuilder__autoship_shipping_state);
        String shown = state.getText().toString();
        assertNotEquals("", shown);
        // Down and up 50 ms apart, at one pixel inside the field's right edge and one pixel from
        // its top, so the tap lands where a clear button would sit.
        long t = SystemClock.uptimeMillis();
        state.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, state.getWidth() - 1, 1, 0));
        state.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, state.getWidth() - 1, 1, 0));
        host.pump();
        // The state text must be unchanged after the tap.
        assertEquals(shown, state.getText().toString());
    }

    /** From the menu's AutoShip through the member's autoships to the products step, its products listed. */
    private static AutoShipFragment productsStep(Host host, Activity main) throws Exception {
        // Waits for products whose custom1 starts with 'A::' and which have a price in the
        // Promoter list.
        waitForProducts(host, main, "products.custom1 like 'A::%' AND prices_lists.priceList = 'Promoter'");
        // the autoship entry's class is private to the menu factory
        menu(host, main, Class.forName(FactoryMenuImpl.class.getName() + "$AutoShipMenuItem"));
        waitForStep(host, main, AutoShipsFragment.class);
        // Waits for the status text so the member's autoships have loaded before Next moves on.
        waitForText(host, main, "Autoship status activated");
        next(host, main);
        // The step after the autoships list is the products step.
        AutoShipFragment products = waitForStep(host, main, AutoShipFragment.class);
        View waiting = products.getView().findViewById(R.id.limu_initial_order_emptyview_tv);
        // the waiting text goes once the catalogue's autoship products ('A::') are listed
        assertTrue(host.waitFor(() -> waiting.getVisibility() != View.VISIBLE, 20000));
        return products;
    }

    /** One of the first product, the first shipping method, start month and day; the info step, showing the member's own address. */
    private static View infoStep(Host host, Activity main) throws Exception {
        AutoShipFragment products = productsStep(host, main);
        ListView list = ReflectionHelpers.getField(products.getView().findViewById(R.id.limu__initialorder_products_list), "moreProductsList");
        // One plus on row 0 puts one of the first product in the order.
        list.getAdapter().getView(0, null, list).findViewById(R.id.limu__product_increase_button).performClick();
        // Each pick takes entry 0: the first shipping method, the first month and the first day.
        pick(host, main, products.getView().findViewById(R.id.stencil__myorder_personal_shipping_method));
        pick(host, main, products.getView().findViewById(R.id.stencil__txt_adapter_autoship_month));
        pick(host, main, products.getView().findViewById(R.id.stencil__txt_adapter_autoship_day));
        next(host, main);
        View info = waitForStep(host, main, InfoFragment.class).getView();
        // The member's own street line on the info step shows that the shipping address was filled
        // from the member's data.
        waitForText(host, main, "1001 Level Way");
        return info;
    }
}
