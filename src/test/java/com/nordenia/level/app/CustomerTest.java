package com.nordenia.level.app;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.StartApp;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.level.app.ui.LevelMainActivity;
import com.nordenia.level.app.ui.fragments.BecomePromoterFragment;
import com.nordenia.level.app.ui.fragments.JoinUsFragment;
import com.nordenia.partyplanning.FrameworkTabHost;
import com.nordenia.shopfactor.settings.ConfirmationCodeFragment;
import com.nordenia.shopfactor.settings.NewCreditCardFragment;
import com.nordenia.shopfactor.settings.PaymentMethodsFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.UiScreens;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.level.LevelServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Customers of the back office: their login from the login screen, their menu and Settings, joining as one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})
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

    @Test
    public void customerGetsTheCustomerMenuAndOpensSettingsAndBecomeAPromoter() {
        Host host = new Host();
        Activity main = customerLogin(host, "casey@level.example", "secret1");
        assertEquals(LevelMainActivity.class, main.getClass());
        assertEquals("[VerticalCatalogMenuItem, MessageMenuItem, VideoMenuItem, DocumentMenuItem, ShareMenuItem,"
                + " BecomeAPromoterMenuItem, AutoShipMenuItem, SeparatorItem, SettingsMenuItem, LogoutMenuItem]",
                menu(main).toString());
        assertEquals("SettingsFragment",
                LevelMenuTest.open(host, main, FactoryMenuImpl.SettingsMenuItem.class).getClass().getSimpleName());
        assertEquals(BecomePromoterFragment.class,
                LevelMenuTest.open(host, main, FactoryMenuImpl.BecomeAPromoterMenuItem.class).getClass());
    }

    @Test
    public void joinUsEnrolsACustomerWhoThenLogsIn() {
        Host host = new Host();
        Activity login = StartApp.start(host, false);
        login.findViewById(R.id.stencil__authenticator_login_anonymous_button).performClick();
        Activity main = Flows.throughToMainScreen(host, host.follow(120000), false);
        UiScreens.menu(host, main, "JoinUsMenuItem");
        View form = UiScreens.fragment(host, main, JoinUsFragment.class).getView();
        ((EditText) form.findViewById(R.id.stencil__txt_customer_name)).setText("Jo");
        ((EditText) form.findViewById(R.id.stencil__txt_customer_last_name)).setText("Joiner");
        ((EditText) form.findViewById(R.id.stencil__txt_customer_email)).setText("jo@example.com");
        ((EditText) form.findViewById(R.id.stencil__txt_customer_username)).setText("jo.joiner");
        ((EditText) form.findViewById(R.id.stencil__txt_customer_password)).setText("secret2");
        ((EditText) form.findViewById(R.id.stencil__txt_customer_confirm_password)).setText("secret2");
        // the sponsor is looked up by user name once the field is left
        EditText sponsor = form.findViewById(R.id.stencil__txt_customer_sponsor);
        sponsor.requestFocus();
        sponsor.setText("demo@level.example");
        form.findViewById(R.id.stencil__txt_customer_name).requestFocus();
        View join = form.findViewById(R.id.btn_login_customers);
        assertTrue(host.waitFor(join::isEnabled, 60000));
        // an empty first name is refused on the form with its message; the promoter tab's fields stay out of it
        EditText name = form.findViewById(R.id.stencil__txt_customer_name);
        name.setText("");
        join.performClick();
        assertEquals(main.getString(R.string.stencil__authenticator_firstname_required), String.valueOf(name.getError()));
        name.setText("Jo");
        join.performClick();
        // the enrolled customer is logged in from the welcome notice and gets the customer menu
        assertTrue(host.waitFor(() -> Flows.dialogOk(main), 60000));
        assertTrue(CustomerTest.menu(main).toString(),
                host.waitFor(() -> menu(main).contains("BecomeAPromoterMenuItem"), 120000));
    }

    /** Casey's Settings, opened from the customer menu. */
    private static View settings(Host host, Activity main) {
        return LevelMenuTest.open(host, main, FactoryMenuImpl.SettingsMenuItem.class).getView();
    }

    @Test
    public void pinSecurityAsksForTheCodeSentToTheCustomersMobile() {
        Host host = new Host();
        Activity main = customerLogin(host, "casey@level.example", "secret1");
        Switch security = settings(host, main).findViewById(R.id.shopfactor__switch_active_security);
        // a person's tap: pressed, then clicked
        security.setPressed(true);
        security.performClick();
        ConfirmationCodeFragment code = LevelScreens.waitForFragment(host, main, ConfirmationCodeFragment.class, 15000);
        assertNotNull(code);
        assertTrue(LevelScreens.texts(code.getView()).toString(),
                LevelScreens.texts(code.getView()).contains("Enter the confirmation code sent to your: 8015550201"));
    }

    @Test
    public void customerAddsACardToTheirPaymentMethods() {
        Host host = new Host();
        Activity main = customerLogin(host, "casey@level.example", "secret1");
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
    }

    private static List<JSONObject> cards(String userId) {
        synchronized (LevelServices.class) {
            return ReflectionHelpers.<Map<String, List<JSONObject>>>getStaticField(LevelServices.class, "PAYMENT_METHODS").get(userId);
        }
    }
}
