/*
 * Drives the member's own-order wizard end to end on a headless host. The side menu opens the
 * products step, one product is added, and each next() call is followed by a wait for the new
 * step's fragment: info, then summary, then payment. On the payment step the first saved card is
 * picked from its popup and a security code is typed. After the order is submitted, the test waits
 * for the invoice dialog and checks that the newest order in LevelServices carries the id of
 * member 1001's first saved payment method.
 */
package com.nordenia.networkbuilder.ui.myorder;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.level.app.ui.fragments.MyOrderPaymentFragment;
import com.nordenia.level.app.ui.fragments.MyOrderSummaryFragment;
import com.nordenia.level.app.ui.fragments.MyOrdersInfoFragment;
import com.nordenia.level.app.ui.fragments.MyOrdersProductsFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import standin.level.LevelServices;

import static com.nordenia.networkbuilder.NbScreens.*;
import static com.nordenia.partyplanning.PpScreens.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Placing my own order from the main screen's menu through payment with my saved card. */
@RunWith(RobolectricTestRunner.class)
public class MyOrderTest {

    @Test
    public void memberOrdersAProductAndPaysWithTheSavedCard() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        waitForProducts(host, main, "products.custom1 like 'o::%' AND prices_lists.priceList = 'Promoter'");
        menu(host, main, FactoryMenuImpl.MyOrderMenuItem.class);
        MyOrdersProductsFragment products = waitForStep(host, main, MyOrdersProductsFragment.class);
        ListView list = products.getView().findViewById(R.id.networkbuilder__myorder_products_list);
        waitForText(host, main, "Rose cream");
        // Builds row 0 straight from the adapter, which needs no layout pass, so its add button
        // can be clicked without measuring the list.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.stencil__dynamic_catalog_add).performClick();
        // Lets the click's queued work run, so the cart holds the product before next() leaves the
        // step.
        host.pump();
        next(host, main);
        waitForStep(host, main, MyOrdersInfoFragment.class);
        // the member's own address fills the shipping information
        waitForText(host, main, "84101");
        next(host, main);
        waitForStep(host, main, MyOrderSummaryFragment.class);
        waitForText(host, main, "Rose cream");
        next(host, main);
        waitForStep(host, main, MyOrderPaymentFragment.class);
        // the back office's totals: 15.90 + 7.95 shipping + 1.11 tax
        waitForText(host, main, "Totals $ 24.96");
        View payment = shown(main).getView();
        // the member's saved card, picked from the list of saved cards, with its security code
        PopupEditAdapter cards = payment.findViewById(R.id.stencil__txt_adapter_autoship_card);
        // The card popup has nothing to list until the adapter's array field is filled, so
        // showDialog is held back until it is, for up to 10 seconds.
        assertTrue(host.waitFor(() -> ReflectionHelpers.getField(cards, "array") != null, 10000));
        cards.showDialog();
        PopupWindow picker = ReflectionHelpers.getField(cards, "changeStatusPopUp");
        ((ListView) picker.getContentView().findViewById(R.id.lv_states)).performItemClick(null, 0, 0);
        ((TextView) payment.findViewById(R.id.stencil__payment_verification)).setText("123");
        next(host, main);
        // the placed order's invoice, with its button
        assertTrue(host.waitFor(() -> Flows.dialogButtons(main).contains("View invoice"), 20000));
        // Read only after the invoice button appears, so the list's last element is the order just
        // placed.
        List<JSONObject> orders = ReflectionHelpers.getStaticField(LevelServices.class, "ORDERS");
        synchronized (LevelServices.class) {
            JSONObject saved = ReflectionHelpers.<Map<String, List<JSONObject>>>getStaticField(LevelServices.class, "PAYMENT_METHODS").get("1001").get(0);
            assertEquals(saved.getString("Id"), orders.get(orders.size() - 1).getString("PaymentMethodId"));
        }
    }
}
