/*
 * Three tests that drive the app through a Host, which follows each new activity with host.follow
 * and a timeout in milliseconds; each test builds its own Host and shares only the constants. Two
 * tests end a session, one through the logout menu item and its confirmation dialog and one
 * through the lock screen's switch-user button, and both must land on LoginActivity. From there,
 * Flows logs OTHER in with OTHER_PIN. The third test creates an account through the back-office
 * check and signup screens, then asserts which menu the new member sees.
 */
package com.nordenia.level.app;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.StartApp;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.level.app.ui.LevelMainActivity;
import com.nordenia.level.app.ui.LoginActivity;
import com.nordenia.level.app.ui.UnlockActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.authenticator.SignupActivity;
import com.nordenia.stencil.lib.ui.authenticator.SignupBackOfficeAuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Leaving a member's session (logout, switch user on the lock screen) and the next member's login. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** A second member of the seeds, with a PIN of their own. */
    static final String OTHER = "ben@level.example";
    /**
     * Used as the login PIN for OTHER, and in the signup test as the new member's PIN, typed into
     * both PIN fields so that the PIN and its confirmation match.
     */
    static final String OTHER_PIN = "246810";

    @Test
    public void logoutReachesTheLoginScreenAndAnotherMemberLogsIn() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        LevelMenuTest.open(host, main, FactoryMenuImpl.LogoutMenuItem.class);
        // Waits up to 30 s until the dialog's buttons are exactly OK then Cancel, in that order,
        // so OK is pressed on the logout confirmation and not on some other dialog.
        assertTrue(host.waitFor(() -> Arrays.asList("OK", "Cancel").equals(Flows.dialogButtons(main)), 30000));
        assertTrue(Flows.dialogOk(main));
        // Pressing OK ends the session; follow returns the next activity the app starts and allows
        // 60 s for the sign-out.
        Activity login = host.follow(60000);
        assertEquals(LoginActivity.class, login.getClass());
        // This overload takes the login screen already shown, plus an email and a PIN, and returns
        // the activity the login ends on, which must be the main screen again.
        assertEquals(LevelMainActivity.class, Flows.toMainScreen(host, login, OTHER, OTHER_PIN, false).getClass());
    }

    @Test
    public void switchUserOnTheLockScreenReachesTheLoginScreenAndAnotherMemberLogsIn() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        // the member comes back after the lock timeout: the library's timeout listener locks the app
        // (the host drives no stop of the screens the app finished, so the timeout alarm is not set here)
        ((LevelMainActivity) main).lockApp();
        // lockApp must start UnlockActivity, which follow picks up within 30 s.
        Activity unlock = host.follow(30000);
        assertEquals(UnlockActivity.class, unlock.getClass());
        // The lock screen shows the library's version line; the assertion pins its exact text.
        assertEquals("Myaccount version: 1", ((TextView) unlock.findViewById(R.id.textViewVersion)).getText().toString());
        // Switch user leaves the locked session without entering the PIN and must lead to the
        // login screen.
        unlock.findViewById(R.id.stencil__authenticator_switch_user_button).performClick();
        Activity login = host.follow(30000);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(LevelMainActivity.class, Flows.toMainScreen(host, login, OTHER, OTHER_PIN, false).getClass());
    }

    @Test
    public void aBackOfficeMemberSignsUpAndReachesTheMemberMenu() {
        Host host = new Host();
        // On a fresh Host, start returns the first screen the app shows, which offers the
        // create-account button.
        Activity login = StartApp.start(host, false);
        login.findViewById(R.id.stencil__authenticator_login_create_account_button).performClick();
        Activity check = host.follow(30000);
        assertEquals(SignupBackOfficeAuthenticatorActivity.class, check.getClass());
        assertEquals("Myaccount version: 1", ((TextView) check.findViewById(R.id.textViewVersion)).getText().toString());
        ((EditText) check.findViewById(R.id.stencil__signup_backoffice_username)).setText("cara@level.example");
        ((EditText) check.findViewById(R.id.stencil__signup_backoffice_password)).setText("secret1");
        // Next sends the username and password for the back-office check, so the signup screen can
        // take up to 60 s to appear.
        check.findViewById(R.id.stencil__signup_backoffice_next).performClick();
        Activity signup = host.follow(60000);
        assertEquals(SignupActivity.class, signup.getClass());
        ((CheckBox) signup.findViewById(R.id.stencil__signup_terms)).setChecked(true);
        // The terms box is checked and both PIN fields get the same value before Finish is
        // pressed.
        Flows.typePin(signup.findViewById(R.id.stencil__signup_pin), OTHER_PIN);
        Flows.typePin(signup.findViewById(R.id.stencil__signup_confirmPin), OTHER_PIN);
        signup.findViewById(R.id.stencil__signup_finish).performClick();
        // The activity that follows Finish is handed to throughToMainScreen, which must end on
        // LevelMainActivity; 120 s covers account creation.
        Activity main = Flows.throughToMainScreen(host, host.follow(120000), false);
        assertEquals(LevelMainActivity.class, main.getClass());
        // the member menu: the member's own account, not the guest's or a customer's entries
        assertTrue(CustomerTest.menu(main).toString(), CustomerTest.menu(main).contains("AccountMenuItem"));
    }
}
