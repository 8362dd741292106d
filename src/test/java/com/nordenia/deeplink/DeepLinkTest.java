package com.nordenia.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.nordenia.partyplanning.PpScreens;
import com.nordenia.level.Host;
import com.nordenia.level.app.ui.LevelMainActivity;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.pp.PartyPlanningMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening a shared attribution link: its action is stored and run by the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void openedLinkStoresItsActionAndOpensTheMainScreen() throws Exception {
        Host host = new Host();
        PpScreens.toMainScreen(host);
        JSONObject content = new JSONObject()
                .put("originator", new JSONObject().put("firstName", "Sam").put("corporateId", "1002").put("email", "sam@example.com"))
                .put("actions", new JSONArray().put(new JSONObject().put("module", "Share").put("action", "ShareApp")
                        .put("parameters", new JSONObject().put("OriginatorExtraInfo", "{\"Username\":\"sam\",\"Type\":\"Promoter\"}"))));
        String link = PartyPlanningMessages.addLink(content);

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // starts the login flow left unfollowed
        }
        host.launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Activity next = host.follow(20000);

        assertTrue("opened " + next, next instanceof LevelMainActivity);
        assertEquals(link.substring(link.lastIndexOf('/') + 1), PreferenceManager.getDefaultSharedPreferences(next)
                .getString(Campaign.ATTRIBUTION_ID, null));
        try (Cursor c = next.getContentResolver().query(new StencilContentUri(next).getDeeplinkingActionsUri(),
                DeeplinkingQuery.PROJECTION, null, null, null)) {
            assertTrue("no stored action", c.moveToFirst());
            assertEquals("ShareApp", c.getString(1));
            assertEquals("the main screen ran the action", 1, c.getInt(6));
        }
    }
}
