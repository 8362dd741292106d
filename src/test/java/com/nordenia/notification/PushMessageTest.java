package com.nordenia.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.stencil.lib.ui.message.MessagesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.nordenia.partyplanning.PpScreens.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push message naming a menu section: tapping its notification opens that section. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void tappedPushOpensItsSection() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);

        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("alert", "You have a new message")
                .putExtra("action", "ShowSomeMenuItem")
                .putExtra("data", "{\"menuItemName\":\"Messages\"}");
        Robolectric.buildService(FCMIntentService.class, push).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("no notification posted", host.waitFor(() -> shadowOf(notifications).size() > 0, 10000));

        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        posted.contentIntent.send();
        host.pump();
        System.out.println("PUSH action=" + NotificationMessageManager.getNotificationAction() + " prefs=" + android.preference.PreferenceManager.getDefaultSharedPreferences(main).getAll() + " frags=" + ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().getFragments() + " visible=" + ((com.nordenia.shopfactor.ui.WSHMainActivity) main).isActivityIsVisible() + " cur=" + com.nordenia.stencil.lib.ApplicationBack.get().getCurrentActivity() + " next=" + shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertNotNull(waitFor(host, main, MessagesFragment.class));
    }
}
