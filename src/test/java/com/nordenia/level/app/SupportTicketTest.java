/*
 * One test files a support ticket from the account page and follows it through the support
 * screens, checking both the UI and the tickets held by LevelServices. The tickets helper reads
 * the static TICKETS map by reflection and keeps each ticket whose JSON text contains a given
 * string. The test uses it after sending, to find exactly one ticket from user 1001 carrying the
 * chosen subject. It uses it again after the reply, to show the reply joined that same ticket.
 * Screens are reached through LevelMenuTest and LevelScreens helpers, which poll the Host until a
 * fragment or row appears.
 */
package com.nordenia.level.app;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.R;
import com.nordenia.level.app.ui.fragments.MyAccountFragment;
import com.nordenia.shopfactor.ui.ContactSupportFragment;
import com.nordenia.shopfactor.ui.SupportFragment;
import com.nordenia.shopfactor.ui.SupportHistoryFragment;
import com.nordenia.shopfactor.ui.SupportTicketResponsesFragment;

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
import static org.junit.Assert.assertTrue;

/** Support from the account page: a ticket sent to the back office, listed in the history, opened and answered. */
@RunWith(RobolectricTestRunner.class)
public class SupportTicketTest {

    /** The tickets the back office holds with the text. */
    private static List<JSONObject> tickets(String text) {
        Map<Long, JSONObject> tickets = ReflectionHelpers.getStaticField(LevelServices.class, "TICKETS");
        List<JSONObject> found = new ArrayList<>();
        // The map is walked while holding the LevelServices class monitor. Matching is done on
        // each ticket's whole JSON text, so the text can sit in any field, replies included. Every
        // ticket that matches is returned.
        synchronized (LevelServices.class) {
            for (JSONObject ticket : tickets.values()) {
                if (ticket.toString().contains(text)) {
                    found.add(ticket);
                }
            }
        }
        return found;
    }

    @Test
    public void ticketCreatedAndListed() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        // The account entry is named by a string rather than a class literal, and the fragment it
        // opens is cast to MyAccountFragment.
        MyAccountFragment account = (MyAccountFragment) LevelMenuTest.open(host, main, LevelMenuTest.privateItem("AccountMenuItem"));
        account.getView().findViewById(R.id.stencil__my_account_support_button).performClick();
        SupportFragment support = LevelScreens.waitForFragment(host, main, SupportFragment.class, 5000);
        support.getView().findViewById(R.id.stencil__my_account_contact_support).performClick();

        ContactSupportFragment contact = LevelScreens.waitForFragment(host, main, ContactSupportFragment.class, 5000);
        EditText type = contact.getView().findViewById(R.id.stencil__ticket_types_adapter);
        // The ticket-type field starts empty and fills once the types load. Its text becomes the
        // subject checked later, so sending before this wait would leave the subject empty.
        assertTrue(host.waitFor(() -> type.getText().length() > 0, 15000));
        ((EditText) contact.getView().findViewById(R.id.stencil__report_body)).setText("My last order arrived without the shaker.");
        contact.getView().findViewById(R.id.stencil_send_report_submit).performClick();
        // dialogOk is polled until it reports a confirmation accepted, and pump then runs the work
        // the dismissal queued, before the back office's tickets are read.
        assertTrue(host.waitFor(() -> Flows.dialogOk(main), 15000));
        host.pump();

        String subject = type.getText().toString();
        List<JSONObject> tickets = tickets("My last order arrived without the shaker.");
        assertEquals(1, tickets.size());
        // Exactly one ticket holds the body. Its UserId must be 1001, the signed-in member's id in
        // the back office data, and its text must contain the subject picked in the type field.
        assertEquals("1001", tickets.get(0).optString("UserId"));
        assertTrue(tickets.get(0).toString().contains(subject));

        support.getView().findViewById(R.id.stencil__my_account_support_history).performClick();
        SupportHistoryFragment history = LevelScreens.waitForFragment(host, main, SupportHistoryFragment.class, 5000);
        RecyclerView list = history.getView().findViewById(R.id.recycler_support_history);
        // tapRow returns false when no history row shows the subject. The screen dump in the
        // message shows what was listed instead.
        assertTrue(subject + "\n" + Host.screen(main), LevelScreens.tapRow(host, list, subject));

        SupportTicketResponsesFragment opened = LevelScreens.waitForFragment(host, main, SupportTicketResponsesFragment.class, 5000);
        RecyclerView replies = opened.getView().findViewById(R.id.recycler_support_ticket_responses);
        assertTrue(Host.screen(main), LevelScreens.shows(host, replies, "My last order arrived without the shaker."));
        ((EditText) opened.getView().findViewById(R.id.chat_input_reply)).setText("It is still missing.");
        opened.getView().findViewById(R.id.chat_send_reply).performClick();
        assertTrue(Host.screen(main), LevelScreens.shows(host, replies, "It is still missing."));
        // The ticket found by the reply text also holds the first message, so the reply was stored
        // on the existing ticket rather than in a new one.
        assertTrue(tickets("It is still missing.").get(0).toString().contains("My last order arrived without the shaker."));
    }
}
