package com.nordenia.stencil.lib.ui.poll;

import android.app.Activity;
import android.widget.RadioButton;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.polls.PollsService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import roboguice.RoboGuice;
import standin.leap.LeapCentral;

import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static com.nordenia.stencil.lib.ui.UiScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Answering the poll the main screen shows on top. */
@RunWith(RobolectricTestRunner.class)
public class PollTest {

    @Test
    public void memberAnswersThePoll() throws Exception {
        Host host = new Host();
        Activity first = Flows.toMainScreen(host, false);
        PollsService polls = RoboGuice.getInjector(first).getInstance(PollsService.class);
        assertTrue("poll feed not synced", host.waitFor(() -> polls.findPolls() != null, 60000));
        // the main screen shows the open poll on top when it opens next
        Activity main = host.launch(first.getClass(), first.getIntent());
        PollDialogFragment poll = fragment(host, main, PollDialogFragment.class);
        android.view.View view = poll.getDialog().getWindow().getDecorView();
        text(host, view, "Which catalog do you like best?");
        ((RadioButton) text(host, view, "Summer")).performClick();
        view.findViewById(R.id.stencil__poll_buttonvote).performClick();

        assertTrue("no answer reached the stand-in\n" + Host.screen(main), host.waitFor(() -> answers().size() == 1, 20000));
        JSONObject answer = answers().get(0);
        assertEquals("P1", answer.getString("PollId"));
        assertEquals("O2", answer.getJSONArray("OptionIds").getString(0));
    }

    private static List<JSONObject> answers() {
        return LeapCentral.pollAnswers();
    }
}
