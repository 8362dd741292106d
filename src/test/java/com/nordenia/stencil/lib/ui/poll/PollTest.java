/*
 * Robolectric tests of the poll dialog that the main screen shows on top. pollSynced reaches the
 * main screen and waits until PollsService finds an open poll. Each test then launches the main
 * screen again from the first activity's class and intent so the dialog appears, and drives the
 * dialog by finding views through their text and clicking them. Votes are checked through answers,
 * the poll answers recorded by LeapCentral as JSON.
 */
package com.nordenia.stencil.lib.ui.poll;

import android.app.Activity;
import android.content.ContentValues;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.polls.PollsService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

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
        Activity first = pollSynced(host);
        // the main screen shows the open poll on top when it opens next
        Activity main = host.launch(first.getClass(), first.getIntent());
        PollDialogFragment poll = fragment(host, main, PollDialogFragment.class);
        android.view.View view = poll.getDialog().getWindow().getDecorView();
        text(host, view, "Which catalog do you like best?");
        ((RadioButton) text(host, view, "Summer")).performClick();
        view.findViewById(R.id.stencil__poll_buttonvote).performClick();

        // Waits for exactly one recorded answer, then checks its poll id and its first chosen
        // option id.
        assertTrue("no answer reached the stand-in\n" + Host.screen(main), host.waitFor(() -> answers().size() == 1, 20000));
        JSONObject answer = answers().get(0);
        assertEquals("P1", answer.getString("PollId"));
        // Choosing Summer must send O2 as the first entry of OptionIds.
        assertEquals("O2", answer.getJSONArray("OptionIds").getString(0));
    }

    @Test
    public void anEarlierPollForAnotherMemberLeavesTheOpenPollShown() throws Exception {
        Host host = new Host();
        Activity first = pollSynced(host);
        PollsService polls = RoboGuice.getInjector(first).getInstance(PollsService.class);
        // a poll that started a day before P1 and is meant for another member only
        ContentValues other = new ContentValues();
        other.put("assetid", "poll-0.json");
        other.put("id", "P0");
        other.put("body", "Which color do you like best?");
        other.put("expiresat", 4102444800000L);
        other.put("multiplechoice", 0);
        other.put("publishedat", 1703980800000L);
        other.put("startat", 1703980800000L);
        other.put("subject", "Color");
        other.put("updatedat", 1703980800000L);
        // The acl names only another-member, so the member running the test is not one the poll is
        // meant for.
        other.put("acl", "another-member;");
        other.put("clearences", "");
        other.put("mandatory", 0);
        // The row goes straight into the polls table through the content resolver, so findPolls
        // sees it next to the synced P1.
        first.getContentResolver().insert(new StencilContentUri(first).getPollsUri(), other);

        // Even with P0 present, findPolls must still return P1; the null check turns a missing
        // poll into a failed comparison instead of a NullPointerException.
        assertEquals("P1", polls.findPolls() == null ? null : polls.findPolls().id);
        Activity main = host.launch(first.getClass(), first.getIntent());
        PollDialogFragment poll = fragment(host, main, PollDialogFragment.class);
        // The dialog on the relaunched screen must still show P1's question and not P0's.
        text(host, poll.getDialog().getWindow().getDecorView(), "Which catalog do you like best?");
    }

    @Test
    public void tappingOtherAgainAfterTypingKeepsVoteOn() throws Exception {
        Host host = new Host();
        Activity first = pollSynced(host);
        Activity main = host.launch(first.getClass(), first.getIntent());
        PollDialogFragment poll = fragment(host, main, PollDialogFragment.class);
        android.view.View view = poll.getDialog().getWindow().getDecorView();
        RadioButton other = (RadioButton) text(host, view, "Other");
        other.performClick();
        // the member types an answer of their own in the box under Other, then taps Other again
        ViewGroup radios = (ViewGroup) other.getParent();
        ((EditText) radios.getChildAt(radios.indexOfChild(other) + 1)).setText("Winter");
        // This second tap on Other is the step that must not switch Vote off while the box holds
        // text.
        other.performClick();
        android.view.View vote = view.findViewById(R.id.stencil__poll_buttonvote);
        assertTrue("Vote is off although the box holds an answer", vote.isEnabled());
        // The count is taken before voting, so the wait below looks for exactly one more answer
        // and reads it at that index, whatever the list held before.
        int before = answers().size();
        vote.performClick();

        assertTrue("no answer reached the stand-in\n" + Host.screen(main), host.waitFor(() -> answers().size() == before + 1, 20000));
        // O3 is the option id sent for Other.
        assertEquals("O3", answers().get(before).getJSONArray("OptionIds").getString(0));
    }

    /** The main screen, once the poll feed has synced. */
    private static Activity pollSynced(Host host) {
        Activity first = Flows.toMainScreen(host, false);
        PollsService polls = RoboGuice.getInjector(first).getInstance(PollsService.class);
        // Waits up to 60 s for findPolls to return a poll, so a relaunched main screen has a poll
        // to show.
        assertTrue("poll feed not synced", host.waitFor(() -> polls.findPolls() != null, 60000));
        return first;
    }

    /**
     * The answers are fetched again on each call, so the polling lambdas see answers that arrive
     * after the lambda was created.
     */
    private static List<JSONObject> answers() {
        return LeapCentral.pollAnswers();
    }
}
