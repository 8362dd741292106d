/*
 * Robolectric tests of the Messages screen reached from the side menu. The first syncs the message
 * feed, opens the first listed message and checks its body and each message's read flag through
 * the MessagesService taken from the RoboGuice injector. The second sends a suggestion, recreates
 * the activity, and checks that the rebuilt dialog still holds the typed text.
 */
package com.nordenia.stencil.lib.ui.message;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.ui.suggestions.SuggestionsDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.RoboGuice;

import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static com.nordenia.stencil.lib.ui.UiScreens.menu;
import static com.nordenia.stencil.lib.ui.UiScreens.synced;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a message from the side menu's Messages list, and sending a suggestion from it. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void memberReadsAMessage() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        synced(host, main, "Level_Messages");
        menu(host, main, "MessageMenuItem");
        MessagesFragment messages = fragment(host, main, MessagesFragment.class);
        ListView list = messages.getView().findViewById(R.id.stencil__messages_main_list);
        // Waits until a row exists and its title is filled, because a row can appear before its
        // text is bound; on timeout the failure message includes Host.screen of the main screen.
        assertTrue("no message listed\n" + Host.screen(main), host.waitFor(() -> list.getChildCount() > 0
                && ((TextView) list.getChildAt(0).findViewById(R.id.stencil__message_title)).getText().length() > 0, 30000));
        View row = list.getChildAt(0);
        String title = ((TextView) row.findViewById(R.id.stencil__message_title)).getText().toString();
        row.performClick();
        host.pump();

        TextView body = list.getChildAt(0).findViewById(R.id.stencil__message_body);
        assertEquals(View.VISIBLE, body.getVisibility());
        // The message listed first is not fixed, so the expected body follows the title read
        // before the click: Spring launch expects the spring text, and any other title expects the
        // summer text.
        assertEquals("Spring launch".equals(title) ? "The spring catalog is out." : "Summer products arrive in June.", body.getText().toString());
        MessagesService service = RoboGuice.getInjector(main).getInstance(MessagesService.class);
        assertEquals(2, service.getMessages().size());
        for (Messages message : service.getMessages()) {
            // Only the clicked message may be opened, so with two messages and one of them read,
            // hasUnreadedMessages below must still be true.
            assertEquals(message.getTitle() + " read", title.equals(message.getTitle()), message.getOpened());
        }
        assertTrue(service.hasUnreadedMessages());
    }

    @Test
    public void aSuggestionSentAsTheScreenTurnsLeavesTheTurnedScreenRunning() {
        Host host = new Host();
        FragmentActivity main = (FragmentActivity) Flows.toMainScreen(host, false);
        menu(host, main, "MessageMenuItem");
        // onClick(null) runs the fragment's click handling directly, and the next line expects it
        // to have put up the suggestions dialog.
        fragment(host, main, MessagesFragment.class).onClick(null);
        SuggestionsDialogFragment suggestions = fragment(host, main, SuggestionsDialogFragment.class);
        ((EditText) suggestions.getView().findViewById(R.id.stencil__suggestions_edit)).setText("More videos");
        suggestions.getView().findViewById(R.id.stencil__suggestions_buttonsend).performClick();
        // the device turns before the reply arrives, so the screen and its dialogs are rebuilt
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(main), "controller");
        // recreate rebuilds the activity as a configuration change would; the controller is read
        // by reflection from the shadow's private controller field.
        FragmentActivity turned = (FragmentActivity) screen.recreate().get();
        AtomicBoolean replied = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this flag is set only after every
        // task queued on it earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> replied.set(true));
        assertTrue(host.waitFor(replied::get, 30000));
        host.pump();
        suggestions = fragment(host, turned, SuggestionsDialogFragment.class);
        assertEquals("More videos", ((EditText) suggestions.getView().findViewById(R.id.stencil__suggestions_edit)).getText().toString());
    }
}
