/*
 * Starts the app at its login screen and broadcasts the store's install-referrer intent with a
 * referrer string that names a campaign. It then polls the app's content provider for up to 30
 * seconds until the deeplinking actions hold a row with module Share and action ShareApp.
 */
package com.nordenia.stencil.lib.core.analytics;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.nordenia.deeplink.DeeplinkingQuery;
import com.nordenia.level.Host;
import com.nordenia.level.StartApp;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The store's install referrer naming a campaign: the campaign's action is stored for the app to run. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    @Test
    public void referrerWithACampaignStoresItsAction() {
        Host host = new Host();
        Activity login = StartApp.start(host, false);
        // The intent is sent through the login activity's context, so the test depends on whatever
        // receiver the app registers for this action rather than calling that receiver itself.
        login.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=store&utm_campaign=LEVEL-CAMPAIGN-1"));
        StencilContentUri uri = new StencilContentUri(login);
        assertTrue("no action stored", host.waitFor(() -> {
            try (Cursor c = login.getContentResolver().query(uri.getDeeplinkingActionsUri(), DeeplinkingQuery.PROJECTION,
                    "module=? AND action=?", new String[]{"Share", "ShareApp"}, null)) {
                // Exactly one row is required, so a duplicate insert for the campaign fails the
                // wait just as a missing row does.
                return c.getCount() == 1;
            }
        }, 30000));
    }
}
