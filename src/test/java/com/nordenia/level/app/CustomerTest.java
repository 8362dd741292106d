package com.nordenia.level.app;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.StartApp;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.level.app.ui.LevelMainActivity;
import com.nordenia.level.app.ui.fragments.BecomePromoterFragment;
import com.nordenia.level.app.ui.fragments.JoinUsFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.UiScreens;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Customers of the back office: their login from the login screen, their menu, joining as one. */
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
        join.performClick();
        // the enrolled customer is logged in from the welcome notice and gets the customer menu
        assertTrue(host.waitFor(() -> Flows.dialogOk(main), 60000));
        assertTrue(CustomerTest.menu(main).toString(),
                host.waitFor(() -> menu(main).contains("BecomeAPromoterMenuItem"), 120000));
    }
}
