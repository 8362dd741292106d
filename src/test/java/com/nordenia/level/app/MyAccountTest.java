package com.nordenia.level.app;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.R;
import com.nordenia.partyplanning.PpScreens;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.myaccount.LanguagesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** My Account: the member picks the catalog languages, resets the badges and removes the chat data. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

    @Test
    public void languageIsSaved() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        View account = LevelMenuTest.open(host, main, LevelMenuTest.privateItem("AccountMenuItem")).getView();
        account.findViewById(R.id.stencil__myaccount_language_button).performClick();
        LanguagesFragment languages = LevelScreens.waitForFragment(host, main, LanguagesFragment.class, 5000);
        ViewGroup right = languages.getView().findViewById(R.id.stencil__languages_layout_right);
        CheckBox spanish = (CheckBox) right.getChildAt(0);
        assertTrue(spanish.getText().toString(), spanish.getText().toString().equals("Spanish"));
        spanish.performClick();
        languages.getView().findViewById(R.id.stencil__campaing_save_button).performClick();
        // the dialog closes once the clearances are set; the account shows the language picked, not the one left out
        assertTrue(host.waitFor(() -> !languages.isAdded(), 15000));
        TextView chosen = account.findViewById(R.id.stencil__myaccount_language_tv);
        assertTrue(chosen.getText().toString(), host.waitFor(() -> chosen.getText().toString().contains("Spanish")
                && !chosen.getText().toString().contains("English"), 10000));
    }

    @Test
    public void memberGoesOnWhileTheBadgesAreReset() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        View account = LevelMenuTest.open(host, main, LevelMenuTest.privateItem("AccountMenuItem")).getView();
        account.findViewById(R.id.stencil__myaccount_reset_badges_button).performClick();
        host.pump();
        assertTrue(Flows.dialogOk(main));
        // the member opens the messages before the reset is done; its progress closes when it is
        Fragment messages = LevelMenuTest.open(host, main, LevelMenuTest.privateItem("MessageMenuItem"));
        assertEquals("MessagesFragment", messages.getClass().getSimpleName());
        assertTrue(host.waitFor(() -> LevelScreens.waitForFragment(host, main, MyProgressDialogFragment.class, 0) == null, 20000));
    }

    @Test
    public void removingTheChatDataTellsWhenTheServiceFails() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        View account = LevelMenuTest.open(host, main, LevelMenuTest.privateItem("AccountMenuItem")).getView();
        // the chat service is down for a while: its front answers a plain error page
        StandInServer.route("/level/api/users/", r -> StandInServer.Reply.text(503, "Service Unavailable"));
        try {
            account.findViewById(R.id.stencil__remove_data_container).performClick();
            host.pump();
            assertTrue(Flows.dialogOk(main));
            String error = main.getString(R.string.stencil__error_level_request);
            assertTrue(host.waitFor(() -> error.equals(PpScreens.dialogMessage(main)), 30000));
        } finally {
            // the chat service is up again for the other cases of this class
            Flows.dropLastRoute();
        }
    }
}
