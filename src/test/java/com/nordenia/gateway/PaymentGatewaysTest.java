/*
 * Robolectric tests of three card payment clients against a local gateway endpoint. GatewayTask
 * and IPGatewayTask run asynchronously and report to a shared Answers listener, while
 * PropayManager.execute returns its response directly. Answers collects each response in arrival
 * order and counts dialog dismissals. answer() waits until the nth response arrives and checks
 * that exactly n dialogs were dismissed, so the calls are checked one after another. Requests are
 * lists of name-value pairs, and smartPayments fills the field set used by the GatewayTask
 * transactions.
 */
package com.nordenia.gateway;

import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.nordenia.gateway.ipayment.entity.ResponseIPayment;
import com.nordenia.gateway.ipayment.task.IPGatewayListener;
import com.nordenia.gateway.ipayment.task.IPGatewayTask;
import com.nordenia.level.Host;
import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayListener;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayTask;
import com.nordenia.networkbuilder.core.propay.PropayManager;
import com.nordenia.networkbuilder.core.propay.entity.PropayRequest;
import com.nordenia.networkbuilder.core.propay.entity.PropayResponse;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The card gateways' requests and how their answers are read, approvals and refusals alike. */
@RunWith(RobolectricTestRunner.class)
public class PaymentGatewaysTest {

    private static final String EPAYMENTS = "http://127.0.0.1:18080/gateway/epayments";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Implements both listener interfaces so one recorder serves both task types. Responses of
     * either kind go into one list in arrival order.
     */
    private static class Answers implements GatewayListener, IPGatewayListener {
        final List<Object> answers = new ArrayList<>();
        /**
         * Number of dialogs the tasks have reported as dismissed; answer() expects one per
         * finished request.
         */
        int dismissed;

        @Override
        public void onDialogShow(DialogFragment dialog) {
        }

        @Override
        public void onDialogDismis(DialogFragment dialog) {
            dismissed++;
        }

        @Override
        public void onResponse(String typeMessage, ResponseGateway response) {
            answers.add(response);
        }

        @Override
        public void onResponse(String typeMessage, ResponseIPayment response) {
            answers.add(response);
        }
    }

    /**
     * Builds fourteen fields in a fixed order. Empty strings are still added as pairs with an
     * empty value.
     */
    private static List<BasicNameValuePair> smartPayments(String type, String card, String amount) {
        List<BasicNameValuePair> f = new ArrayList<>();
        String[][] fields = {{"UserName", "standin-merchant"}, {"Password", "standin-secret"}, {"TransType", type},
                {"CardNum", card}, {"ExpDate", "1230"}, {"MagData", ""}, {"NameOnCard", "Ana Lopez"}, {"Amount", amount},
                {"InvNum", "77"}, {"PNRef", ""}, {"Zip", "33101"}, {"Street", "1 Main St"}, {"CVNum", ""}, {"ExtData", ""}};
        for (String[] field : fields) {
            f.add(new BasicNameValuePair(field[0], field[1]));
        }
        return f;
    }

    /**
     * n counts from 1. For example, answer(host, listener, 2) waits up to 20 seconds for a second
     * response, requires two dismissals so far, and returns answers.get(1).
     */
    private static Object answer(Host host, Answers listener, int n) {
        assertTrue(host.waitFor(() -> listener.answers.size() >= n, 20000));
        assertEquals(n, listener.dismissed);
        return listener.answers.get(n - 1);
    }

    @Test
    public void authAndForceAreApprovedAndAnOverdrawnCardIsDeclinedWithTheReason() {
        Host host = new Host();
        Answers listener = new Answers();
        // The same card is used throughout; only the type and amount change between the three
        // calls.
        String card = "4012888888881881";
        new GatewayTask(context, listener, "Auth", EPAYMENTS, smartPayments("Auth", card, "150.00")).execute();
        assertEquals("Approved", ((ResponseGateway) answer(host, listener, 1)).respMesg);
        new GatewayTask(context, listener, "Force", EPAYMENTS, smartPayments("Force", card, "150.00")).execute();
        assertEquals("Approved", ((ResponseGateway) answer(host, listener, 2)).respMesg);
        // 150.00 is approved twice, while 1900.00 on the same card is declined. The message
        // carries the reason after "Declined: ".
        new GatewayTask(context, listener, "Auth", EPAYMENTS, smartPayments("Auth", card, "1900.00")).execute();
        assertEquals("Declined: Insufficient funds", ((ResponseGateway) answer(host, listener, 3)).respMesg);
    }

    @Test
    public void aReplyThatIsNotTheGatewaysXmlShowsTheErrorInsteadOfAnAnswer() {
        Host host = new Host();
        Answers listener = new Answers();
        new GatewayTask(context, listener, "Auth", "http://127.0.0.1:18080/gateway/nowhere",
                smartPayments("Auth", "4012888888881881", "10.00")).execute();
        // Waits on the dismissal count rather than calling answer(), because no response is
        // expected at all.
        assertTrue(host.waitFor(() -> listener.dismissed == 1, 20000));
        assertTrue(listener.answers.isEmpty());
        // The failure is shown as an alert dialog, read through Robolectric's shadow of the latest
        // one.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void recurringCardIsStoredThenChargedByItsKeyAndABadCardFails() {
        Host host = new Host();
        Answers listener = new Answers();
        // add is reused below, so the order matters: index 1 holds the account number.
        List<BasicNameValuePair> add = new ArrayList<>();
        add.add(new BasicNameValuePair("UserName", "standin-merchant"));
        add.add(new BasicNameValuePair("CcAccountNum", "5105105105105100"));
        add.add(new BasicNameValuePair("CcExpdate", "1230"));
        add.add(new BasicNameValuePair("CcNameOnCard", "Ana Lopez"));
        new IPGatewayTask(context, listener, "AddRecurringCreditCard", EPAYMENTS + "/AddRecurringCreditCard?", add).execute();
        ResponseIPayment stored = (ResponseIPayment) answer(host, listener, 1);
        assertTrue(stored.code.equalsIgnoreCase("ok"));
        // The stored card comes back with a non-empty ccInfoKey, and the charge below refers to
        // the card only through that key.
        assertFalse(stored.ccInfoKey.isEmpty());

        List<BasicNameValuePair> charge = new ArrayList<>();
        charge.add(new BasicNameValuePair("CcInfoKey", stored.ccInfoKey));
        charge.add(new BasicNameValuePair("Amount", "49.90"));
        new IPGatewayTask(context, listener, "ProcessCreditCard", EPAYMENTS + "/ProcessCreditCard?", charge).execute();
        assertTrue(((ResponseIPayment) answer(host, listener, 2)).code.equalsIgnoreCase("ok"));

        // Replaces only the account number and keeps the name, expiry and user name. The refusal
        // below therefore follows from the number alone, which differs from the stored one in its
        // last digit.
        add.set(1, new BasicNameValuePair("CcAccountNum", "5105105105105101"));
        new IPGatewayTask(context, listener, "AddRecurringCreditCard", EPAYMENTS + "/AddRecurringCreditCard?", add).execute();
        ResponseIPayment refused = (ResponseIPayment) answer(host, listener, 3);
        assertFalse(refused.code.equalsIgnoreCase("ok"));
    }

    @Test
    public void tokenisedCardGivesAPaymentMethodAndAnExpiredOneIsRefused() throws Exception {
        new Host();
        PropayRequest request = new PropayRequest();
        request.accountName = "Ana Lopez";
        request.accountNumber = "6011000990139424";
        request.expirationDate = "1230";
        // execute returns the response synchronously, unlike the tasks above. The boolean argument
        // differs between the two calls.
        PropayResponse token = new PropayManager(context, true).execute(request);
        // A result code of "00" counts as success in these checks, and only then is a
        // paymentMethodId present.
        assertEquals("00", token.resultCode);
        assertFalse(token.paymentMethodId.isEmpty());

        // The same request object is reused with only the expiration date changed. The test
        // expects this request to be refused with a null payment method id.
        request.expirationDate = "0120";
        PropayResponse refused = new PropayManager(context, false).execute(request);
        assertNotEquals("00", refused.resultCode);
        assertNull(refused.paymentMethodId);
    }
}
