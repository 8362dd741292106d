package com.nordenia.level.app;

import android.app.Activity;
import android.widget.Switch;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.R;
import com.nordenia.shopfactor.settings.ConfirmationCodeFragment;
import com.nordenia.shopfactor.settings.SettingsFragment;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.shopfactor.ui.WSHMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The customer's Settings. The customer sign-in does not reach the customer menu yet (issue #13),
 * so the app is given what that sign-in stores (the customer's AnonymousUserInfo setting) and
 * Settings is opened as its menu entry opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerSettingsTest {

    @Test
    public void pinSecurityAsksForTheCodeSentToTheMobile() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        RoboGuice.getInjector(main).getInstance(SettingsManager.class).setAnonymousInfo(
                "{\"UserId\":\"2001\",\"FirstName\":\"Casey\",\"LastName\":\"Customer\","
                        + "\"Email\":\"casey@level.example\",\"Mobile\":\"8015550201\"}");
        ((WSHMainActivity) main).replaceFragment(new SettingsFragment());
        SettingsFragment settings = LevelScreens.waitForFragment(host, main, SettingsFragment.class, 5000);
        Switch security = settings.getView().findViewById(R.id.shopfactor__switch_active_security);
        // a person's tap: pressed, then clicked
        security.setPressed(true);
        security.performClick();
        ConfirmationCodeFragment code = LevelScreens.waitForFragment(host, main, ConfirmationCodeFragment.class, 15000);
        assertNotNull(code);
        assertTrue(LevelScreens.texts(code.getView()).toString(),
                LevelScreens.texts(code.getView()).contains("Enter the confirmation code sent to your: 8015550201"));
    }
}
