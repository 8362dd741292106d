/*
 * Runs the enrolment wizard on the main screen through payAtLastStep, which fills every step and
 * presses Next on the payment step. The kit and shipping, the autoship step, the personal form
 * with its signature, the summary and the payment are each checked along the way. The two payment
 * tests then read the resulting alert through dialogText and ask the back office, through
 * enrolleeProblem, whether the email now counts as enrolled. Two shorter tests check that the
 * terms dialog closes from its page's JavaScript bridge and that signing leaves the requested
 * orientation as it was. The small helpers collect visible text, fill fields and send single touch
 * events.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.ui.cashcarry.StateSelectionDialogFragment;
import com.nordenia.profiling.core.interfaces.WebAppInterface;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.Messages;

import static com.nordenia.networkbuilder.NbScreens.*;
import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static com.nordenia.stencil.lib.ui.UiScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The enrolment wizard through to submit, and a declined card. No screen of the level flavour
 * opens the wizard, so it starts the way its own payment step restarts it: a NavegationManager
 * over R.array.enroll_fragments, the member type in the extras, replaceFragment on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollTest {

    @Test
    public void memberEnrolsAPromoter() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        // A new email and a card that must be accepted.
        payAtLastStep(host, main, "Nora", "nora.vega@level.example", "5555555555554444");
        String shown = dialogText(host, main, "Enroll success");
        // The success alert must show a number after 'Enroll success: '. (?s) lets .* span the
        // newlines that texts puts between views.
        assertTrue(shown, shown.matches("(?s).*Enroll success: \\d+.*"));
        // Once the payment goes through, the back office refuses the same email, so the enrolment
        // was recorded.
        assertEquals("The email nora.vega@level.example is already enrolled", enrolleeProblem("nora.vega@level.example"));
    }

    @Test
    public void declinedCardShowsTheGatewaysMessage() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        // another purchase has used up the card's credit
        String form = "UserName=shop&Password=secret&TransType=Auth&CardNum=4000056655665556&ExpDate=1230&Amount=2000.00&InvNum=1";
        // The request is posted straight to the gateway's endpoint, before the wizard starts.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/gateway/epayments/ProcessCreditCard").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // Reading the response completes the request. The \A delimiter makes the Scanner return
        // the whole body as one token, and it must say Approved.
        assertTrue(new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("Approved"));
        payAtLastStep(host, main, "Omar", "omar.diaz@level.example", "4000056655665556");
        // dialogText asserts by itself that the alert shows the gateway's decline reason.
        dialogText(host, main, "Declined: Insufficient funds");
        // A null result means the back office has nothing against the email, so the declined
        // payment left no enrolment behind.
        assertEquals(null, enrolleeProblem("omar.diaz@level.example"));
    }

    @Test
    public void theTermsPageClosesItsDialog() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        TermsConditionsDialog terms = new TermsConditionsDialog();
        terms.show(((MainActivity) main).getSupportFragmentManager(), "terms");
        host.pump();
        WebView page = (WebView) terms.getView().findViewById(R.id.stencil__access_request_webview);
        ((WebAppInterface) Shadows.shadowOf(page).getJavascriptInterface("Android")).processClose();
        host.pump();
        // After pump the dialog must be gone from the fragment manager.
        assertFalse(terms.isAdded());
    }

    @Test
    public void signingLeavesTheScreenInItsOwnOrientation() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        // The orientation the main screen requested before signing, compared after Done.
        int before = main.getRequestedOrientation();
        // The sign dialog is shown by itself, with no arguments object and the terms signature
        // type.
        SignDialgoFragment sign = SignDialgoFragment.newInstance(null, PersonalInformationFragment.SIGN_TERMS);
        sign.show(((MainActivity) main).getSupportFragmentManager(), "fragment_sign");
        host.pump();
        signAndDone(host, sign);
        assertEquals(before, main.getRequestedOrientation());
    }

    /** Draws a stroke on the signature pad, then taps Done. */
    private static void signAndDone(Host host, SignDialgoFragment sign) {
        View pad = sign.getView().findViewById(R.id.drawing_signature);
        // Down at (5,5), move to (40,20), up at (60,10): one stroke on the pad before Done.
        touch(pad, MotionEvent.ACTION_DOWN, 5, 5);
        touch(pad, MotionEvent.ACTION_MOVE, 40, 20);
        touch(pad, MotionEvent.ACTION_UP, 60, 10);
        sign.getView().findViewById(R.id.button_enroll_signature_done).performClick();
        host.pump();
    }

    /** Fills the wizard as a promoter enrolling a new member, then pays with the card. */
    private static void payAtLastStep(Host host, Activity main, String firstName, String email, String cardNumber) {
        // The kit step lists products whose custom1 matches 'I:F%' in the Promoter price list, so
        // these must be in the catalogue first.
        waitForProducts(host, main, "products.custom1 like 'I:F%' AND prices_lists.priceList = 'Promoter'");
        NavegationManager enm = new NavegationManager(main, R.array.enroll_fragments, R.array.enroll_fragments_titles);
        // The wizard JSON is one value shared by all managers, so it is reset to an empty object
        // to drop data from any earlier wizard.
        enm.setJsonData(main, "{}");
        Bundle extra = new Bundle();
        // The member type goes in the extras given to the first step.
        extra.putString("MemberType", "Promoter");
        ((MainActivity) main).replaceFragment(enm.next(null, extra));
        host.pump();

        // the kit, shipped Standard
        InitialOrderFragment initial = waitForStep(host, main, InitialOrderFragment.class);
        // Add on the kit's order item puts the kit in the order.
        fragment(host, main, OrderItemFragment.class).getView().findViewById(R.id.limu__add_button).performClick();
        // The shipping field reacts to a touch ACTION_UP, so a plain click is not used; the list
        // then appears in a StateSelectionDialogFragment.
        touch(initial.shippingMethodPopupEditText, MotionEvent.ACTION_UP, 1, 1);
        host.pump();
        ListView methods = fragment(host, main, StateSelectionDialogFragment.class).getView().findViewById(R.id.lv_states);
        // The first shipping method is chosen, passing the id the adapter holds for row 0.
        methods.performItemClick(null, 0, methods.getItemIdAtPosition(0));
        host.pump();
        next(host, main);
        // a promoter may start without an autoship, once the autoship products are listed
        View waiting = waitForStep(host, main, AutoShipFragment.class).getView().findViewById(R.id.limu_initial_order_emptyview_tv);
        assertTrue(host.waitFor(() -> waiting.getVisibility() != View.VISIBLE, 20000));
        next(host, main);

        View form = waitForStep(host, main, PersonalInformationFragment.class).getView();
        type(form, R.id.networkbuilder__enroll_first_name, firstName);
        type(form, R.id.networkbuilder__enroll_last_name, "Newman");
        type(form, R.id.networkbuilder__enroll_email, email);
        type(form, R.id.networkbuilder__enroll_password, "Secret123");
        type(form, R.id.networkbuilder__enroll_password_confirm, "Secret123");
        type(form, R.id.networkbuilder__enroll_ship_address1, "12 Elm St");
        type(form, R.id.networkbuilder__enroll_ship_city, "Salt Lake City");
        type(form, R.id.networkbuilder__enroll_ship_state, "UT");
        type(form, R.id.networkbuilder__enroll_ship_zip, "84101");
        // The terms button opens the signature dialog, which is signed and closed before Next.
        form.findViewById(R.id.networkbuilder__enroll_sign_term).performClick();
        host.pump();
        SignDialgoFragment sign = fragment(host, main, SignDialgoFragment.class);
        signAndDone(host, sign);
        // the back office validates the enrollee before the summary
        next(host, main);
        // the back office's totals: 79.00 + 7% tax 5.53 + Standard shipping 5.95
        text(host, waitForStep(host, main, SummaryFragment.class).getView(), "$ 90.48");
        next(host, main);

        View payment = waitForStep(host, main, PaymentFragment.class).getView();
        // the billing address is the mailing one
        text(host, payment, "$ 90.48");
        assertEquals("12 Elm St", ((TextView) payment.findViewById(R.id.stencil__payment_billing_address1)).getText().toString());
        type(payment, R.id.stencil__payment_credit_card_name, "Card Holder");
        type(payment, R.id.stencil__payment_credit_card_number, cardNumber);
        type(payment, R.id.networkbuilder__payment_exp_month, "12");
        type(payment, R.id.networkbuilder__payment_exp_year, "2030");
        type(payment, R.id.stencil__payment_verification, "123");
        // Next on the payment step submits the enrolment with the card.
        next(host, main);
    }

    /** What the back office says against enrolling this email now (null when nothing). */
    private static String enrolleeProblem(String email) throws Exception {
        // A minimal consultant carrying only the email being checked, sent as PPValidateEnrollee
        // through Messages.reply.
        JSONObject consultant = new JSONObject().put("FirstName", "A").put("LastName", "B").put("Email", email);
        JSONObject answer = (JSONObject) Messages.reply("PPValidateEnrollee", new JSONObject().put("Consultant", consultant));
        String message = answer.getJSONObject("ResponseStatus").optString("Message");
        // optString gives an empty string when the status has no Message; that case becomes null.
        return message.isEmpty() ? null : message;
    }

    /** Waits for an alert that shows the text; returns all it shows. */
    private static String dialogText(Host host, Activity main, String text) {
        // A one-element array lets the lambda keep the last text it saw, so the failure message
        // can show it.
        final String[] shown = {""};
        boolean found = host.waitFor(() -> {
            MyAlertDialogFragment dialog = fragment(host, main, MyAlertDialogFragment.class);
            StringBuilder out = new StringBuilder();
            // All text in the alert's window is gathered on each poll, for up to 60 s.
            texts(dialog.getDialog().getWindow().getDecorView(), out);
            shown[0] = out.toString();
            return shown[0].contains(text);
        }, 60000);
        assertTrue("the alert shows " + shown[0], found);
        return shown[0];
    }

    /**
     * Depth-first: a TextView's text goes on its own line, then every child of a ViewGroup is
     * visited in order. The loop condition stops at once for a view that is not a group.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /**
     * Down time and event time are both now, with meta state 0; each call sends one event on its
     * own.
     */
    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }
}
