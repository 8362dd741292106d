/*
 * Fires four MessengerTask requests from a logged-in start screen, each with its own listener, and
 * waits until all four have dismissed their progress dialog. The answers then show which server
 * handled each request. A type the gateway knows returns the gateway's member record. A type it
 * doesn't route, or any type when forced, returns a LeapCentral message answer. An unknown type
 * returns a LeapCentral error.
 */
package com.nordenia.networkbuilder.ui.tasks;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.StartApp;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Where a typed request goes: the level back office answers the types its gateway knows, every
 * other type (or any type when forced) goes to LeapCentral as a library message.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerTaskTest {

    /**
     * Keeps the last response or error. done() counts a request as finished once its dialog is
     * dismissed, which happens on failure as well as on success, as the unknown type's counts
     * show.
     */
    private static class Listener implements TaskListener {
        /**
         * volatile so that values set in the callbacks are seen by the waitFor check.
         */
        volatile String response;
        volatile Exception error;
        int shown, dismissed;

        @Override
        public void onResponse(String messageType, String response) {
            this.response = response;
        }

        @Override
        public void onError(String messageType, Exception e) {
            error = e;
        }

        @Override
        public void onDialogShow(DialogFragment dialog) {
            shown++;
        }

        @Override
        public void onDialogDismis(DialogFragment dialog) {
            dismissed++;
        }

        boolean done() {
            return dismissed > 0;
        }
    }

    @Test
    public void eachTypeReachesItsServerAndAFailureReachesOnError() throws Exception {
        Host host = new Host();
        Activity screen = StartApp.start(host, false);
        RoboGuice.getInjector(screen).getInstance(AuthenticatorService.class).login(Flows.MEMBER, Flows.PIN);

        final Listener gateway = new Listener(), message = new Listener(), forced = new Listener(), unknown = new Listener();
        MessengerTask.execute(screen, gateway, "{\"MemberId\":\"1001\"}", "PPValidateMember");
        MessengerTask.execute(screen, message, new JSONObject().put("UserName", Flows.MEMBER), "PPFindMember");
        MessengerTask.execute(screen, forced, "{\"MemberId\":\"1001\"}", "PPValidateMember", true);
        MessengerTask.execute(screen, unknown, "{}", "NoSuchMessageType");
        assertTrue(host.waitFor(() -> gateway.done() && message.done() && forced.done() && unknown.done(), 30000));

        // The back office's member record (user/Id/1001), not the LeapCentral message answer.
        JSONObject member = new JSONObject(gateway.response);
        assertEquals("5001", member.getString("RepId"));
        // The same type forced to LeapCentral does carry Status, so its absence here tells the two
        // servers apart.
        assertFalse(member.has("Status"));
        assertEquals("1001", new JSONObject(message.response).getJSONObject("Member").getString("MemberId"));
        assertEquals("Active", new JSONObject(forced.response).getString("Status"));

        assertNull(unknown.response);
        LeapException error = (LeapException) unknown.error;
        assertEquals("LeapCentral", error.domain);
        // An unknown message type comes back as a LeapException from LeapCentral with code 404,
        // passed to onError with no response.
        assertEquals(404, error.code);
        assertEquals(1, unknown.shown);
        assertEquals(1, unknown.dismissed);
    }
}
