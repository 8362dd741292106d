/*
 * Robolectric tests of AuthenticatorService, taken from the RoboGuice injector of the login
 * activity that StartApp.start opens. One test checks the exception a wrong PIN raises on login.
 * The other checks that the stored PIN hash differs from the plain SHA2 hash and that loginLocal
 * accepts the right PIN and rejects a wrong one. It also checks that loginLocal still accepts a
 * profile whose hash was saved as the plain SHA2 hash.
 */
package com.nordenia.leaplibrary.impl;

import android.app.Activity;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.SHA2;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.StartApp;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Logging in through the library, as the login screen's task does. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void aWrongPinGivesLeapCentralsErrorCode() throws Exception {
        Host host = new Host();
        Activity login = StartApp.start(host, false);
        AuthenticatorService authenticator = RoboGuice.getInjector(login).getInstance(AuthenticatorService.class);
        try {
            // A successful login falls through to fail(). A LeapException is the expected outcome,
            // and its domain and code are checked.
            authenticator.login(Flows.MEMBER, "999999");
            fail("logged in with a wrong PIN");
        } catch (LeapException e) {
            assertEquals("LeapCentral", e.domain);
            assertEquals(25, e.code);
        }
    }

    @Test
    public void thePinIsKeptSaltedAndStillUnlocksAsDoesOneKeptBefore() throws Exception {
        Host host = new Host();
        Activity login = StartApp.start(host, false);
        AuthenticatorService authenticator = RoboGuice.getInjector(login).getInstance(AuthenticatorService.class);
        authenticator.login(Flows.MEMBER, Flows.PIN);
        Profile profile = new ProfileServiceImpl().getCurrentProfile();
        // The stored hash must not equal the plain SHA2 hash of the PIN, so some other input is
        // mixed in before storing.
        assertNotEquals(SHA2.createHash(Flows.PIN), new ProfileDAOImp().find(profile.subscriberId).pinHash);
        assertTrue(authenticator.loginLocal(Flows.MEMBER, Flows.PIN));
        assertFalse(authenticator.loginLocal(Flows.MEMBER, "999999"));
        // a profile stored with the plain hash of its PIN still unlocks
        profile.pinHash = SHA2.createHash(Flows.PIN);
        // Saving overwrites the stored hash for the same subscriber, so the next loginLocal reads
        // the plain form.
        new ProfileDAOImp().save(profile);
        assertTrue(authenticator.loginLocal(Flows.MEMBER, Flows.PIN));
    }
}
