package com.nordenia.level.app;

import android.app.Activity;
import android.view.View;
import android.widget.Switch;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.R;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.shopfactor.settings.ConfirmationCodeFragment;
import com.nordenia.shopfactor.settings.PaymentMethodsFragment;
import com.nordenia.shopfactor.settings.SettingsFragment;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The customer's Settings. The customer sign-in does not reach the customer menu yet (issue #13),
 * so the member's app is given what that sign-in stores (the customer's AnonymousUserInfo setting
 * and profile extension) and Settings is opened as its menu entry opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerSettingsTest {

    private static final String CUSTOMER = "{\"UserId\":\"2001\",\"FirstName\":\"Casey\",\"LastName\":\"Customer\","
            + "\"Email\":\"casey@level.example\",\"Mobile\":\"8015550201\"}";

    /** What the customer sign-in stores: the AnonymousUserInfo setting and profile extension. */
    private static void signedInCustomer(Activity main) throws Exception {
        SettingsManager settings = RoboGuice.getInjector(main).getInstance(SettingsManager.class);
        settings.setAnonymousInfo(CUSTOMER);
        AuthenticatorService authenticator = RoboGuice.getInjector(main).getInstance(AuthenticatorService.class);
        ProfileServiceImpl profiles = (ProfileServiceImpl) RoboGuice.getInjector(main).getInstance(MobileLibraryManager.class).getProfileService();
        Profile profile = profiles.getCurrentProfile();
        profile.writeExtension((Extension) authenticator.createExtension("AnonymousUserInfo", "String", CUSTOMER));
        profiles.updateProfile(profile);
    }

    private static SettingsFragment openSettings(Host host, Activity main) {
        ((WSHMainActivity) main).replaceFragment(new SettingsFragment());
        return LevelScreens.waitForFragment(host, main, SettingsFragment.class, 5000);
    }

    @Test
    public void pinSecurityAsksForTheCodeSentToTheMobile() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        signedInCustomer(main);
        Switch security = openSettings(host, main).getView().findViewById(R.id.shopfactor__switch_active_security);
        // a person's tap: pressed, then clicked
        security.setPressed(true);
        security.performClick();
        ConfirmationCodeFragment code = LevelScreens.waitForFragment(host, main, ConfirmationCodeFragment.class, 15000);
        assertNotNull(code);
        assertTrue(LevelScreens.texts(code.getView()).toString(),
                LevelScreens.texts(code.getView()).contains("Enter the confirmation code sent to your: 8015550201"));
    }

    @Test
    public void paymentMethodsListTheCustomersCards() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        signedInCustomer(main);
        openSettings(host, main).getView().findViewById(R.id.shopfactor__button_payment_method).performClick();
        PaymentMethodsFragment methods = LevelScreens.waitForFragment(host, main, PaymentMethodsFragment.class, 5000);
        // the back office knows no card of this customer yet
        View empty = methods.getView().findViewById(R.id.shopfactor__payment_methods_empty);
        assertTrue(host.waitFor(() -> empty.getVisibility() == View.VISIBLE
                && methods.getView().findViewById(R.id.shopfactor__list_cc).getVisibility() == View.GONE, 15000));
    }
}
