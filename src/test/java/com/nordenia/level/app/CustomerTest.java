package com.nordenia.level.app;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.StartApp;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.level.app.ui.LevelMainActivity;
import com.nordenia.level.app.ui.fragments.AutoShipsFragment;
import com.nordenia.level.app.ui.fragments.AutoshipPaymentFragment;
import com.nordenia.level.app.ui.fragments.BecomePromoterFragment;
import com.nordenia.networkbuilder.NbScreens;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.ui.autoship.AutoShipFragment;
import com.nordenia.networkbuilder.ui.autoship.InfoFragment;
import com.nordenia.networkbuilder.ui.autoship.SummaryFragment;
import com.nordenia.partyplanning.PpScreens;
import com.nordenia.shopfactor.settings.ConfirmationCodeFragment;
import com.nordenia.shopfactor.settings.NewCreditCardFragment;
import com.nordenia.shopfactor.settings.PaymentMethodsFragment;
import com.nordenia.shopfactor.settings.PinDialogFragment;
import com.nordenia.shopfactor.settings.SettingsFragment;
import com.nordenia.shopfactor.settings.UpdateAccountFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.level.LevelServices;
import standin.pp.PartyPlanningMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
     * One session of Casey's: the customer menu; AutoShip, which lists her autoship, and her change
     * of it, paid with a new card; Settings, where her payment methods list that card, another is
     * added, and PIN security asks for the code sent to her mobile; Become a promoter.
     */
    @Test
    public void customerGetsTheCustomerMenuSettingsAndBecomeAPromoter() throws Exception {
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
        // she changes it: the products step opens editable, she raises Citrus mist to 3 and picks her shipping method
        autoships.getAdapter().getView(0, null, autoships).findViewById(R.id.autoship_next).performClick();
        View products = NbScreens.waitForStep(host, main, AutoShipFragment.class).getView();
        assertTrue(host.waitFor(() -> products.findViewById(R.id.limu_initial_order_emptyview_tv).getVisibility() != View.VISIBLE, 20000));
        ListView offered = ReflectionHelpers.getField(products.findViewById(R.id.limu__initialorder_products_list), "moreProductsList");
        int citrus = 0;
        while (!"SP-2".equals(((OrderItem) offered.getAdapter().getItem(citrus)).Sku)) citrus++;
        offered.getAdapter().getView(citrus, null, offered).findViewById(R.id.limu__product_increase_button).performClick();
        NbScreens.pick(host, main, products.findViewById(R.id.stencil__myorder_personal_shipping_method));
        NbScreens.next(host, main);
        NbScreens.waitForStep(host, main, InfoFragment.class);
        NbScreens.waitForText(host, main, "Casey");
        NbScreens.waitForText(host, main, "2001 Market St");
        NbScreens.next(host, main);
        // the back office prices it: 3 x 11.50 = 34.50 + 7% tax 2.42 + 7.95 shipping
        NbScreens.waitForStep(host, main, SummaryFragment.class);
        NbScreens.waitForText(host, main, "$ 44.87");
        NbScreens.next(host, main);
        // she pays with a new card; Done without its security code is refused and sends nothing
        View payment = NbScreens.waitForStep(host, main, AutoshipPaymentFragment.class).getView();
        payment.findViewById(R.id.img_add_card).performClick();
        ((EditText) payment.findViewById(R.id.stencil__txt_adapter_input_card)).setText("5555555555554444");
        ((EditText) payment.findViewById(R.id.stencil__txt_order_name)).setText("Casey Customer");
        ((EditText) payment.findViewById(R.id.stencil__payment_exp_date)).setText("12-2030");
        NbScreens.next(host, main);
        EditText cvv = payment.findViewById(R.id.stencil__payment_verification);
        assertNotNull(cvv.getError());
        assertNull(cards("2001"));
        cvv.setText("123");
        NbScreens.next(host, main);
        assertTrue(host.waitFor(() -> "Your autoship has been placed.".equals(PpScreens.dialogMessage(main)), 60000));
        assertTrue(Flows.dialogOk(main));
        // the back office holds her one autoship, of three Citrus mist, paid with the new card; her list shows its total
        synchronized (LevelServices.class) {
            List<JSONObject> hers = ReflectionHelpers.<Map<String, List<JSONObject>>>getStaticField(LevelServices.class, "AUTOSHIPS").get("2001");
            assertEquals(1, hers.size());
            JSONArray lines = hers.get(0).getJSONArray("Details");
            assertEquals("1 SP-2 x3", lines.length() + " " + lines.getJSONObject(0).getString("ProductSKU") + " x" + lines.getJSONObject(0).getInt("Quantity"));
            assertEquals(cards("2001").get(0).getString("Id"), hers.get(0).getJSONObject("Info").getString("PaymentMethodId"));
        }
        assertTrue(Host.screen(main), host.waitFor(() -> {
            AutoShipsFragment shown = LevelScreens.waitForFragment(host, main, AutoShipsFragment.class, 0);
            ListView rows = shown == null ? null : shown.getView().findViewById(R.id.stencil__autoships);
            return rows != null && rows.getAdapter() != null && rows.getAdapter().getCount() == 1
                    && LevelScreens.texts(rows.getAdapter().getView(0, null, rows)).contains("$ 44.87");
        }, 30000));
        settings(host, main).findViewById(R.id.shopfactor__button_payment_method).performClick();
        View methods = LevelScreens.waitForFragment(host, main, PaymentMethodsFragment.class, 5000).getView();
        // the card she paid her autoship with is listed
        assertTrue(host.waitFor(() -> ((ListView) methods.findViewById(R.id.shopfactor__list_cc)).getCount() == 1, 15000));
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
        assertTrue(host.waitFor(() -> cards("2001").size() == 2, 60000));
        assertTrue(Host.screen(main), host.waitFor(() -> {
            PaymentMethodsFragment shown = LevelScreens.waitForFragment(host, main, PaymentMethodsFragment.class, 0);
            if (shown == null || shown.getView() == null) return false;
            ListView list = shown.getView().findViewById(R.id.shopfactor__list_cc);
            return list.getVisibility() == View.VISIBLE && list.getCount() == 2 && list.getItemAtPosition(1).toString().endsWith("1111");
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

    /**
     * Casey adds a card billed in Canada in Settings: the back office keeps it with Canada's
     * country code, as the card page takes it ("PropayCountryCodes"), not the United States'.
     */
    @Test
    public void customerAddsACardBilledInCanada() throws Exception {
        Host host = new Host();
        Activity main = customerLogin(host, "casey@level.example", "secret1");
        int before = cards("2001") == null ? 0 : cards("2001").size();
        // the card page reads the country codes from the settings feed, which her first sync brings
        CommonsService commons = RoboGuice.getInjector(main).getInstance(CommonsService.class);
        assertTrue(host.waitFor(() -> commons.getValueFromSettings("PropayCountryCodes") != null, 60000));
        settings(host, main).findViewById(R.id.shopfactor__button_payment_method).performClick();
        LevelScreens.waitForFragment(host, main, PaymentMethodsFragment.class, 5000);
        main.findViewById(R.id.actionbar_right).performClick();
        View form = LevelScreens.waitForFragment(host, main, NewCreditCardFragment.class, 5000).getView();
        // the countries are sorted by name, so the first one offered is Canada
        NbScreens.pick(host, main, form.findViewById(R.id.stencil__credit_card_billing_country));
        ((EditText) form.findViewById(R.id.stencil__credit_card_name)).setText("Casey Customer");
        ((EditText) form.findViewById(R.id.stencil__credit_card_number)).setText("4111111111111111");
        ((EditText) form.findViewById(R.id.stencil__credit_card_exp_date)).setText("12-2030");
        ((EditText) form.findViewById(R.id.stencil__credit_card_verification)).setText("123");
        ((EditText) form.findViewById(R.id.stencil__credit_card_billing_address_1)).setText("200 Queen St W");
        ((EditText) form.findViewById(R.id.stencil__credit_card_billing_city)).setText("Toronto");
        ((EditText) form.findViewById(R.id.stencil__credit_card_billing_zip)).setText("M5H 2N2");
        form.findViewById(R.id.shopfactor__credit_card_button_save).performClick();
        assertTrue(host.waitFor(() -> cards("2001") != null && cards("2001").size() == before + 1, 60000));
        assertEquals("CAN", cards("2001").get(before).getJSONObject("BillAddress").getString("Country"));
    }

    /**
     * With PIN security on, a new PIN that Casey enters on her account screen is stored only once
     * she has given her current PIN.
     */
    @Test
    public void customerChangesHerPinOnlyAfterGivingTheCurrentOne() throws Exception {
        Host host = new Host();
        Activity main = customerLogin(host, "casey@level.example", "secret1");
        // she turns PIN security on with the code sent to her and a PIN of her own
        Switch security = settings(host, main).findViewById(R.id.shopfactor__switch_active_security);
        security.setPressed(true);
        security.performClick();
        View code = LevelScreens.waitForFragment(host, main, ConfirmationCodeFragment.class, 15000).getView();
        assertTrue(Flows.dialogOk(main));
        host.pump();
        String sent;
        synchronized (PartyPlanningMessages.class) {
            sent = ReflectionHelpers.<Map<String, String>>getStaticField(PartyPlanningMessages.class, "CODES").get("casey@level.example");
        }
        ((EditText) code.findViewById(R.id.shopfactor__conf_code)).setText(sent);
        Flows.typePin(code.findViewById(R.id.shopfactor_pin), Flows.PIN);
        Flows.typePin(code.findViewById(R.id.shopfactor_conf_pin), Flows.PIN);
        code.findViewById(R.id.shopfactor__button_save).performClick();
        assertTrue(Host.screen(main), host.waitFor(() -> {
            SettingsFragment shown = LevelScreens.waitForFragment(host, main, SettingsFragment.class, 0);
            return shown != null && shown.isResumed()
                    && ((Switch) shown.getView().findViewById(R.id.shopfactor__switch_active_security)).isChecked();
        }, 30000));

        // a new PIN on her account screen first asks for the current one, and is kept once she gives it
        LevelScreens.waitForFragment(host, main, SettingsFragment.class, 0).getView()
                .findViewById(R.id.shopfactor__button_update_account).performClick();
        View account = LevelScreens.waitForFragment(host, main, UpdateAccountFragment.class, 5000).getView();
        Flows.typePin(account.findViewById(R.id.shopfactor_chenge_pin), "654321");
        Flows.typePin(account.findViewById(R.id.shopfactor_change_pin_conf), "654321");
        account.findViewById(R.id.shopfactor__chenge_pin_save).performClick();
        host.pump();
        PinDialogFragment current = LevelScreens.waitForFragment(host, main, PinDialogFragment.class, 5000);
        assertNotNull(Host.screen(main), current);
        Flows.typePin(current.getView().findViewById(R.id.stencil__authenticator_login_pin_edit), Flows.PIN);
        String changed = main.getString(R.string.stencil__authenticator_reset_pin_successful);
        assertTrue(Host.screen(main), host.waitFor(() -> Flows.shownDialogs(main).stream().anyMatch(dialog -> {
            TextView message = dialog.findViewById(R.id.stencil_dialog_message);
            return message != null && changed.equals(message.getText().toString());
        }), 15000));
    }

    private static List<JSONObject> cards(String userId) {
        synchronized (LevelServices.class) {
            return ReflectionHelpers.<Map<String, List<JSONObject>>>getStaticField(LevelServices.class, "PAYMENT_METHODS").get(userId);
        }
    }
}
