package com.nordenia.level.app;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.StartApp;
import com.nordenia.level.app.ui.fragments.JoinUsFragment;
import com.nordenia.partyplanning.FrameworkTabHost;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.UiScreens;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A guest joins from the guest menu's Join us: as a customer, then is logged in as one; or as a
 * promoter, then is logged out to log in again, as is a guest who signs in as a promoter from Share.
 * A class of its own: each start of the app is a new process, and a customer logged in by another
 * test of the same JVM would be the last subscriber of this start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})
public class JoinUsTest {

    @Test
    public void joinUsEnrolsACustomerWhoThenLogsIn() {
        Host host = new Host();
        Activity main = toJoinUs(host);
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

    @Test
    public void promoterWhoLeavesWhileBeingLoggedOutMovesOn() {
        Host host = new Host();
        Activity main = toJoinUs(host);
        View form = UiScreens.fragment(host, main, JoinUsFragment.class).getView();
        ((TabHost) form.findViewById(R.id.tabHost)).setCurrentTab(1);
        int[] fields = {R.id.stencil__myorder_personal_firstname, R.id.stencil__myorder_personal_lastname,
                R.id.stencil__myorder_personal_phone, R.id.stencil__myorder_personal_email, R.id.stencil__txt_promoter_username,
                R.id.stencil__txt_promoter_password, R.id.stencil__txt_promoter_confirm_password, R.id.stencil__txt_promoter_pin,
                R.id.stencil__txt_promoter_confirm_pin, R.id.stencil__txt_billing_address1, R.id.stencil__txt_billing_city,
                R.id.stencil__txt_billing_zip_code, R.id.stencil__txt_adapter_billing_states};
        String[] values = {"Pat", "Promo", "8015550123", "pat@example.com", "pat.promo", "secret2", "secret2", "1234", "1234",
                "1 Main St", "Provo", "84601", "Utah"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        EditText sponsor = form.findViewById(R.id.stencil__txt_promoter_sponsor);
        sponsor.requestFocus();
        sponsor.setText("demo@level.example");
        form.findViewById(R.id.stencil__myorder_personal_firstname).requestFocus();
        View join = form.findViewById(R.id.btn_login_promoters);
        assertTrue(host.waitFor(join::isEnabled, 60000));
        ((CheckBox) form.findViewById(R.id.stencil__check_accept_condition)).setChecked(true);
        join.performClick();
        assertTrue(host.waitFor(() -> !Flows.shownDialogs(main).isEmpty(), 60000));
        // the logout that OK on the welcome notice starts is still running when the promoter opens the messages
        leaveForTheMessagesWhileLoggingOut(host, main, () -> assertTrue(Flows.dialogOk(main)));
    }

    @Test
    public void guestWhoLeavesShareWhileBeingLoggedOutMovesOn() {
        Host host = new Host();
        Activity main = toJoinUs(host);
        UiScreens.menu(host, main, "CreateAccountItem");
        leaveForTheMessagesWhileLoggingOut(host, main, main.findViewById(R.id.create_account_promoter)::performClick);
    }

    /**
     * Holds back the logout that startLogout starts while the user opens the messages, then lets it
     * finish: the app goes on and its progress is closed.
     */
    private static void leaveForTheMessagesWhileLoggingOut(Host host, Activity main, Runnable startLogout) {
        List<Runnable> running = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        startLogout.run();
        ShadowPausedAsyncTask.overrideExecutor(null);
        UiScreens.menu(host, main, "MessageMenuItem");
        running.forEach(Runnable::run);
        assertTrue(host.waitFor(() -> LevelScreens.waitForFragment(host, main, MyProgressDialogFragment.class, 0) == null, 20000));
    }

    /** From the start, as a guest, to the main screen's Join us; returns the main screen. */
    private static Activity toJoinUs(Host host) {
        Activity login = StartApp.start(host, false);
        login.findViewById(R.id.stencil__authenticator_login_anonymous_button).performClick();
        Activity main = Flows.throughToMainScreen(host, host.follow(120000), false);
        UiScreens.menu(host, main, "JoinUsMenuItem");
        return main;
    }
}
