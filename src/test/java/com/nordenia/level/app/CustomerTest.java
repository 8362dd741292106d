package com.nordenia.level.app;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.nordenia.level.Host;
import com.nordenia.level.StartApp;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.level.app.ui.LevelMainActivity;
import com.nordenia.level.app.ui.fragments.AutoShipsFragment;
import com.nordenia.level.app.ui.fragments.BecomePromoterFragment;
import com.nordenia.networkbuilder.NbScreens;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.shopfactor.settings.ConfirmationCodeFragment;
import com.nordenia.shopfactor.settings.NewCreditCardFragment;
import com.nordenia.shopfactor.settings.PaymentMethodsFragment;
import com.nordenia.shopfactor.settings.SettingsFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.level.LevelServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Customers of the back office: their login from the login screen, their menu and Settings. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTest {

    /** From the login screen's "back", logs a customer in with user name and password; returns the next screen. */
    static Activity customerLogin(Host host, String user, String password) {
        Activity login = StartApp.start(host, false);
        login.findViewById(R.id.stencil__authenticator_login_back).performClick();
        Activity customer = host.follow(30000);
        ((EditText) customer.findViewById(R.id.stencil__signup_backoffice_username)).setText(user);
        ((EditText) customer.findViewById(R.id.stencil__signup_backoffice_password)).setText(password);
        customer.findViewById(R.id.stencil__signup_backoffice_next).performClick();
        return host.follow(120000);
    }

    static List<String> menu(Activity main) {
        List<String> names = new ArrayList<>();
        for (MenuItem item : LevelMenuTest.items(main)) {
            names.add(item.getClass().getSimpleName());
        }
        return names;
    }

    /** Casey's Settings, opened from the customer menu. */
    private static View settings(Host host, Activity main) {
        return LevelMenuTest.open(host, main, FactoryMenuImpl.SettingsMenuItem.class).getView();
    }

    /**
     * One session of Casey's: the customer menu; AutoShip, which lists her autoship; Settings, where
     * a card is added to her payment methods and PIN security asks for the code sent to her mobile;
     * Become a promoter.
     */
    @Test
    public void customerGetsTheCustomerMenuSettingsAndBecomeAPromoter() {
        Host host = new Host();
        Activity main = customerLogin(host, "casey@level.example", "secret1");
        assertEquals(LevelMainActivity.class, main.getClass());
        assertEquals("[VerticalCatalogMenuItem, MessageMenuItem, VideoMenuItem, DocumentMenuItem, ShareMenuItem,"
                + " BecomeAPromoterMenuItem, AutoShipMenuItem, SeparatorItem, SettingsMenuItem, LogoutMenuItem]",
                menu(main).toString());
        // once her price list's autoship products have arrived, AutoShip lists her autoship at the
        // back office: Citrus mist twice, 23.00 + 7% tax + 7.95 shipping, next run on February 1st
        NbScreens.waitForProducts(host, main, "products.custom1 like 'A::%' AND prices_lists.priceList = 'Customer'");
        LevelMenuTest.open(host, main, LevelMenuTest.privateItem("AutoShipMenuItem"));
        ListView autoships = LevelScreens.waitForFragment(host, main, AutoShipsFragment.class, 5000).getView().findViewById(R.id.stencil__autoships);
        assertTrue(host.waitFor(() -> autoships.getAdapter() != null && autoships.getAdapter().getCount() == 1, 15000));
        AutoshipOrder order = (AutoshipOrder) autoships.getAdapter().getItem(0);
        assertEquals("SP-2 Citrus mist x2", order.OrderItems.get(0).Sku + " " + order.OrderItems.get(0).Description + " x" + order.OrderItems.get(0).Qty);
        List<String> row = LevelScreens.texts(autoships.getAdapter().getView(0, null, autoships));
        assertTrue(row.toString(), row.contains("$ 32.56") && row.contains("02/01/2027"));
        settings(host, main).findViewById(R.id.shopfactor__button_payment_method).performClick();
        View methods = LevelScreens.waitForFragment(host, main, PaymentMethodsFragment.class, 5000).getView();
        // the back office knows no card of Casey's yet
        assertTrue(host.waitFor(() -> methods.findViewById(R.id.shopfactor__payment_methods_empty).getVisibility() == View.VISIBLE, 15000));
        main.findViewById(R.id.actionbar_right).performClick();
        View form = LevelScreens.waitForFragment(host, main, NewCreditCardFragment.class, 5000).getView();
        ((EditText) form.findViewById(R.id.stencil__credit_card_name)).setText("Casey Customer");
        ((EditText) form.findViewById(R.id.stencil__credit_card_number)).setText("4111111111111111");
        ((EditText) form.findViewById(R.id.stencil__credit_card_exp_date)).setText("12-2030");
        ((EditText) form.findViewById(R.id.stencil__credit_card_verification)).setText("123");
        ((EditText) form.findViewById(R.id.stencil__credit_card_billing_address_1)).setText("2001 Market St");
        ((EditText) form.findViewById(R.id.stencil__credit_card_billing_city)).setText("Salt Lake City");
        ((EditText) form.findViewById(R.id.stencil__credit_card_billing_zip)).setText("84101");
        form.findViewById(R.id.shopfactor__credit_card_button_save).performClick();
        // the back office keeps the card as Casey's, and the list shows it
        assertTrue(host.waitFor(() -> cards("2001") != null && !cards("2001").isEmpty(), 60000));
        assertTrue(Host.screen(main), host.waitFor(() -> {
            PaymentMethodsFragment shown = LevelScreens.waitForFragment(host, main, PaymentMethodsFragment.class, 0);
            if (shown == null || shown.getView() == null) return false;
            ListView list = shown.getView().findViewById(R.id.shopfactor__list_cc);
            return list.getVisibility() == View.VISIBLE && list.getCount() == 1 && list.getItemAtPosition(0).toString().endsWith("1111");
        }, 30000));

        // back in Settings, PIN security: the switch asks for the confirmation code sent to her mobile
        main.onBackPressed();
        host.pump();
        Switch security = LevelScreens.waitForFragment(host, main, SettingsFragment.class, 5000).getView()
                .findViewById(R.id.shopfactor__switch_active_security);
        // a person's tap: pressed, then clicked
        security.setPressed(true);
        security.performClick();
        ConfirmationCodeFragment code = LevelScreens.waitForFragment(host, main, ConfirmationCodeFragment.class, 15000);
        assertNotNull(code);
        assertTrue(LevelScreens.texts(code.getView()).toString(),
                LevelScreens.texts(code.getView()).contains("Enter the confirmation code sent to your: 8015550201"));
        assertEquals(BecomePromoterFragment.class,
                LevelMenuTest.open(host, main, FactoryMenuImpl.BecomeAPromoterMenuItem.class).getClass());
    }

    private static List<JSONObject> cards(String userId) {
        synchronized (LevelServices.class) {
            return ReflectionHelpers.<Map<String, List<JSONObject>>>getStaticField(LevelServices.class, "PAYMENT_METHODS").get(userId);
        }
    }
}
