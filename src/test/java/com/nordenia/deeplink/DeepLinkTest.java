/*
 * Robolectric tests of opening a deep link through DeepLinkActivity. Each test first brings the
 * app to its main screen with PpScreens.toMainScreen and drains the activities already started. It
 * then launches DeepLinkActivity with a VIEW intent and follows the started activities through
 * Host. The first test builds a link from JSON content and checks the stored attribution id and
 * the stored action that was run. The second opens a link path that has no data behind it and
 * walks through splash and login, allowing up to four more steps, to the main screen.
 */
package com.nordenia.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.nordenia.partyplanning.PpScreens;
import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.app.ui.LoginActivity;
import com.nordenia.level.app.ui.LevelMainActivity;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.pp.PartyPlanningMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening a shared attribution link: its action is stored and run by the main screen; a link the
 * service does not know starts the app again from its splash screen, through the login to the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void openedLinkStoresItsActionAndOpensTheMainScreen() throws Exception {
        Host host = new Host();
        PpScreens.toMainScreen(host);
        // The content has an originator and one Share/ShareApp action. The action's parameters
        // carry extra info as a JSON string nested inside the JSON.
        JSONObject content = new JSONObject()
                .put("originator", new JSONObject().put("firstName", "Sam").put("corporateId", "1002").put("email", "sam@example.com"))
                .put("actions", new JSONArray().put(new JSONObject().put("module", "Share").put("action", "ShareApp")
                        .put("parameters", new JSONObject().put("OriginatorExtraInfo", "{\"Username\":\"sam\",\"Type\":\"Promoter\"}"))));
        // The last path segment of the returned link is what the stored attribution id is compared
        // with below.
        String link = PartyPlanningMessages.addLink(content);

        // Drains the queue of started activities so that host.follow below sees only what the link
        // opens.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // starts the login flow left unfollowed
        }
        host.launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Activity next = host.follow(20000);

        assertTrue("opened " + next, next instanceof LevelMainActivity);
        // For example, a link ending in /abc123 must leave abc123 under Campaign.ATTRIBUTION_ID in
        // the default shared preferences.
        assertEquals(link.substring(link.lastIndexOf('/') + 1), PreferenceManager.getDefaultSharedPreferences(next)
                .getString(Campaign.ATTRIBUTION_ID, null));
        // try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor c = next.getContentResolver().query(new StencilContentUri(next).getDeeplinkingActionsUri(),
                DeeplinkingQuery.PROJECTION, null, null, null)) {
            assertTrue("no stored action", c.moveToFirst());
            // Column 1 of DeeplinkingQuery.PROJECTION holds the action name, and column 6 must
            // read 1 once the main screen has run the action.
            assertEquals("ShareApp", c.getString(1));
            assertEquals("the main screen ran the action", 1, c.getInt(6));
        }
    }

    @Test
    public void unknownLinkOpensTheMainScreen() {
        Host host = new Host();
        PpScreens.toMainScreen(host);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // starts the login flow left unfollowed
        }
        host.launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(StandInServer.url("/deeplink/unknown"))));
        // the link's data is not found: the app starts again from its splash screen to the login
        Activity splash = host.follow(20000);
        assertTrue("opened " + splash, splash instanceof SplashActivity);
        // The login screen gets a longer wait, 120 seconds, than the splash screen does.
        Activity login = host.follow(120000);
        assertTrue("opened " + login, login instanceof LoginActivity);
        Activity next = Flows.logIn(host, login, Flows.MEMBER, Flows.PIN);
        // Up to four more follows allow screens between login and the main screen. The loop stops
        // early at the main screen or when no activity follows.
        for (int i = 0; i < 4 && next != null && !(next instanceof LevelMainActivity); i++) {
            next = host.follow(120000);
        }
        assertTrue("opened " + next, next instanceof LevelMainActivity);
    }
}
