/*
 * Drives the forgot-PIN screens from the login activity. The first test enters a wrong password
 * and gets a refusal dialog, then enters the right one. It reads the new PIN from the mail outbox
 * and logs in with it. The second test routes the back-office forgot-PIN path to a 503 reply. It
 * checks that an error dialog appears, the form stays, and no PIN mail is sent. newPin() searches
 * the outbox for both tests.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.StartApp;
import com.nordenia.level.app.ui.LevelMainActivity;
import com.nordenia.level.app.ui.LoginActivity;
import com.nordenia.partyplanning.PpScreens;
import com.nordenia.stencil.lib.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.StandInServer;
import standin.pp.PartyPlanningMessages;

import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** A member who forgot the PIN gets a new one by e-mail and logs in with it. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPinTest {

    @Test
    public void forgotPinSendsANewPinThatLogsIn() throws Exception {
        Host host = new Host();
        Activity login = StartApp.start(host, false);
        // The version label must read the same on the login screen as on the forgot-PIN form
        // below.
        assertEquals("Myaccount version: 1", version(login.getWindow().getDecorView()));
        login.findViewById(R.id.stencil__authenticator_login_forgot_button).performClick();
        Activity forgot = host.follow(30000);
        View form = fragment(host, forgot, ForgotPinL2Fragment.class).getView();
        assertEquals("Myaccount version: 1", version(form));
        ((EditText) form.findViewById(R.id.popupEditTextDistributorId)).setText("1001");
        // a password the back office refuses is told, and nothing is sent
        ((EditText) form.findViewById(R.id.popupEditTextPassword)).setText("wrong");
        form.findViewById(R.id.buttonNext).performClick();
        assertTrue(host.waitFor(() -> "Invalid member id or password".equals(PpScreens.dialogMessage(forgot)), 60000));
        // The dialog offers OK as its only button, and dismissing it must succeed before the
        // password is typed again on the same form.
        assertEquals(Collections.singletonList("OK"), Flows.dialogButtons(forgot));
        assertTrue(Flows.dialogOk(forgot));
        ((EditText) form.findViewById(R.id.popupEditTextPassword)).setText("secret1");
        form.findViewById(R.id.buttonNext).performClick();

        String[] pin = new String[1];
        // The lambda cannot assign a local variable, so it stores the found PIN in pin[0] as a
        // side effect of each poll.
        assertTrue("no new PIN mailed; outbox " + PartyPlanningMessages.outbox(),
                host.waitFor(() -> (pin[0] = newPin(Flows.MEMBER)) != null, 60000));
        // The mailed body must be exactly six digits; if it is not, the failure message shows the
        // actual body.
        assertTrue(pin[0], pin[0].matches("\\d{6}"));
        // the sent notice's OK leads to the login screen
        assertTrue(host.waitFor(() -> Flows.dialogOk(forgot), 30000));
        Activity again = host.follow(30000);
        assertEquals(LoginActivity.class, again.getClass());
        // Logging in with the mailed PIN must reach the main screen, which shows the new PIN is
        // accepted.
        assertEquals(LevelMainActivity.class, Flows.toMainScreen(host, again, Flows.MEMBER, pin[0], false).getClass());
    }

    @Test
    public void forgotPinTellsWhenTheBackOfficeCannotAnswer() throws Exception {
        Host host = new Host();
        // the back office is down for a while: its front answers a plain error page
        StandInServer.route("/level/backoffice/forgotpin", r -> StandInServer.Reply.text(503, "Service Unavailable"));
        try {
            Activity login = StartApp.start(host, false);
            login.findViewById(R.id.stencil__authenticator_login_forgot_button).performClick();
            Activity forgot = host.follow(30000);
            View form = fragment(host, forgot, ForgotPinL2Fragment.class).getView();
            ((EditText) form.findViewById(R.id.popupEditTextDistributorId)).setText("1001");
            ((EditText) form.findViewById(R.id.popupEditTextPassword)).setText("secret1");
            form.findViewById(R.id.buttonNext).performClick();
            // an error is told, not the sent notice, and its OK keeps the form
            assertTrue(host.waitFor(() -> PpScreens.dialogMessage(forgot) != null, 60000));
            assertNotEquals(forgot.getString(R.string.stencil__authenticator_forgotpin_request), PpScreens.dialogMessage(forgot));
            // The route answers with plain text, yet the dialog must show the generic Unknown
            // error message rather than that text or the sent notice.
            assertEquals("Unknown error.", PpScreens.dialogMessage(forgot));
            assertTrue(Flows.dialogOk(forgot));
            host.pump();
            assertEquals(forgot, host.current());
            // No mail with the new-PIN subject reached the member's address.
            assertTrue(newPin(Flows.MEMBER) == null);
        } finally {
            // the back office is up again for the other cases of this class
            Flows.dropLastRoute();
        }
    }

    private static String version(View root) {
        return ((TextView) root.findViewById(R.id.textViewVersion)).getText().toString();
    }

    /**
     * Returns the body of the first outbox mail sent to the address with the subject Your new PIN,
     * or null when there is none. optString gives an empty string for a missing field, so such
     * mails never match.
     */
    private static String newPin(String address) {
        for (JSONObject mail : PartyPlanningMessages.outbox()) {
            if (address.equals(mail.optString("To")) && "Your new PIN".equals(mail.optString("Subject"))) {
                return mail.optString("Body");
            }
        }
        return null;
    }
}
