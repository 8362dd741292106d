package com.nordenia.level.app;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.StartApp;
import com.nordenia.level.app.ui.fragments.JoinUsFragment;
import com.nordenia.partyplanning.FrameworkTabHost;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.UiScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A guest joins as a customer from the guest menu's Join us, then is logged in as one. A class of
 * its own: each start of the app is a new process, and a customer logged in by another test of the
 * same JVM would be the last subscriber of this start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})
public class JoinUsTest {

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
                host.waitFor(() -> CustomerTest.menu(main).contains("BecomeAPromoterMenuItem"), 120000));
    }
}
