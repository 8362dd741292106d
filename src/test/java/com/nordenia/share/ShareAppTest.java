package com.nordenia.share;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.nordenia.partyplanning.PpScreens;
import com.nordenia.level.Host;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.share.ui.ShareAppFragment;
import com.nordenia.share.ui.ShareByEmailDialogFragment;
import com.nordenia.stencil.lib.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.pp.PartyPlanningMessages;

import static com.nordenia.partyplanning.PpScreens.menu;
import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static org.junit.Assert.assertTrue;

/** Sharing the app's link by e-mail from the main screen's share entry. */
@RunWith(RobolectricTestRunner.class)
public class ShareAppTest {

    @Test
    public void memberSharesTheAppLinkByEmail() throws Exception {
        Host host = new Host();
        Activity main = PpScreens.toMainScreen(host);
        menu(host, main, FactoryMenuImpl.SponsorMenuItem.class);
        ShareAppFragment share = fragment(host, main, ShareAppFragment.class);
        // the link to share is made in the background; a tap before it is ready does nothing
        assertTrue("no link", host.waitFor(() -> ReflectionHelpers.getField(share, "link") != null, 120000));
        share.getView().findViewById(R.id.stencil__share_by_email).performClick();
        ShareByEmailDialogFragment dialog = fragment(host, main, ShareByEmailDialogFragment.class);
        View form = dialog.getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.sentcil_send_firstname)).setText("Ann");
        ((EditText) form.findViewById(R.id.sentcil_send_lastname)).setText("Lee");
        ((EditText) form.findViewById(R.id.sentcil_send_email)).setText("ann@example.com");
        form.findViewById(R.id.stencil_share_moreBtn).performClick();
        form.findViewById(R.id.stencil__send).performClick();
        assertTrue("no e-mail to ann@example.com; outbox " + PartyPlanningMessages.outbox(),
                host.waitFor(() -> sentTo("ann@example.com"), 120000));
    }

    private static boolean sentTo(String address) {
        for (JSONObject mail : PartyPlanningMessages.outbox()) {
            if (address.equals(mail.optString("To"))) {
                return true;
            }
        }
        return false;
    }
}
