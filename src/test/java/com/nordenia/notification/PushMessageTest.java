/*
 * Starts the messaging service with a push intent carrying a ticket action and its JSON data, and
 * waits for the posted notification. It then fires the notification's content intent, as a tap
 * would, and checks that the main screen shows the support history fragment.
 */
package com.nordenia.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nordenia.level.Host;
import com.nordenia.level.app.notifications.GCMIntentService;
import com.nordenia.partyplanning.PpScreens;
import com.nordenia.shopfactor.ui.SupportHistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push about a support ticket, received by the flavour's messaging service: tapping its
 * notification on the main screen opens the ticket's support history.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void tappedTicketPushOpensTheSupportHistory() throws Exception {
        Host host = new Host();
        Activity main = PpScreens.toMainScreen(host);

        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("alert", "Your ticket has an answer")
                .putExtra("action", "OpenTicketDetail")
                .putExtra("data", "{\"ticketId\":\"T-1\",\"userId\":\"1001\"}");
        // create() runs the service's onCreate, then startCommand(0, 1) delivers the push intent
        // with no flags and start id 1.
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polled for up to 10 seconds; only the first posted notification is used.
        assertTrue("no notification posted", host.waitFor(() -> shadowOf(notifications).size() > 0, 10000));

        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // Sending the content PendingIntent plays the user's tap, and pump lets the navigation it
        // causes run.
        posted.contentIntent.send();
        host.pump();
        assertNotNull(fragment(host, main, SupportHistoryFragment.class));
    }
}
