/*
 * Logs the known member in through the AuthenticatorService that RoboGuice injects. It then writes
 * a purchase-expiration extension into the library's current profile twice. A past date must mark
 * the purchase expired and disable downloads, and a far-future date must clear both. The service
 * and the test share that profile, so each write changes what the next check reads.
 */
package com.nordenia.stencil.lib.core.authenticator;

import android.app.Activity;

import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The purchase-expiry check the login runs (LoginActivity's LoginTask). */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {

    @Test
    public void aPurchaseExpiredInTheProfileStopsTheDownloads() throws Exception {
        Host host = new Host();
        Activity login = StartApp.start(host, false);
        AuthenticatorService authenticator = RoboGuice.getInjector(login).getInstance(AuthenticatorService.class);
        authenticator.login(Flows.MEMBER, Flows.PIN);
        // Right after login, before this test writes any expiration extension, the check reports
        // the purchase as not expired.
        assertFalse(authenticator.validatePurchaseExpiration());

        Profile profile = MobileLibraryFactory.getInstance().getProfileService().getCurrentProfile();
        profile.writeExtension((Extension) authenticator.createExtension("purchaseExpirationDate", "String", "2020-01-31 23:59:59"));
        assertTrue(authenticator.validatePurchaseExpiration());
        assertTrue(authenticator.isDisableDownload());

        // The extension is written again under the same name, and the checks see the later date,
        // so the new value replaces the earlier one.
        profile.writeExtension((Extension) authenticator.createExtension("purchaseExpirationDate", "String", "2999-01-31 23:59:59"));
        assertFalse(authenticator.validatePurchaseExpiration());
        assertFalse(authenticator.isDisableDownload());
    }
}
