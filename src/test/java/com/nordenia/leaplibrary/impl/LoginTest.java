package com.nordenia.leaplibrary.impl;

import android.app.Activity;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.StartApp;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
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
            authenticator.login(Flows.MEMBER, "999999");
            fail("logged in with a wrong PIN");
        } catch (LeapException e) {
            assertEquals("LeapCentral", e.domain);
            assertEquals(25, e.code);
        }
    }
}
