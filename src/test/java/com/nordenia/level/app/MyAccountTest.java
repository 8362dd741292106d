package com.nordenia.level.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.R;
import com.nordenia.stencil.lib.ui.myaccount.LanguagesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** My Account: the member picks the catalog languages. */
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
}
