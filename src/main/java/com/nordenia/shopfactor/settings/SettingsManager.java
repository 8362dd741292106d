package com.nordenia.shopfactor.settings;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.SettingVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;

/**
 * The anonymous (shop-factor) user's settings: the "AnonymousUserInfo" JSON, kept as a setting of
 * the current profile on this device, and the PIN security flag and PIN hash, kept as profile
 * extensions so they follow the account.
 */
@Singleton
public class SettingsManager {
    private static final String SETTING_USER_INFO = "AnonymousUserInfo";
    private static final String EXTENSION_PIN = "AnonymousPin";
    private static final String EXTENSION_SECURITY = "AnonymousSecurity";
    private static final String SECURITY_ON = "YES";

    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private AuthenticatorService authenticatorService;

    /** Null for a member, or an anonymous user who has given no info yet. */
    public String getAnonymousUserInfo() {
        try {
            SettingVO setting = authenticatorService.getSetting(SETTING_USER_INFO);
            return setting == null ? null : setting.getValue();
        } catch (LeapException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setAnonymousInfo(String jsonUserInfo) throws LeapException {
        authenticatorService.writeSetting(authenticatorService.createSetting(SETTING_USER_INFO, "String", jsonUserInfo));
    }

    public boolean isSecurityOn() {
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            if (profile != null && authenticatorService.getExtension(profile, EXTENSION_SECURITY) != null) {
                return SECURITY_ON.equals(authenticatorService.getExtension(profile, EXTENSION_SECURITY).getValue());
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** "YES" turns the PIN on, anything else off. */
    public void setAnonymousSecurity(String security) throws LeapException {
        writeExtension(EXTENSION_SECURITY, security);
    }

    /** Stores the PIN's SHA2 hash, which PinDialogFragment compares against. */
    public void setAnonymousPin(String pinHash) throws LeapException {
        writeExtension(EXTENSION_PIN, pinHash);
    }

    private void writeExtension(String key, String value) throws LeapException {
        ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
        Profile profile = profileService.getCurrentProfile();
        profile.writeExtension((Extension) authenticatorService.createExtension(key, "String", value));
        profileService.updateProfile(profile);
    }
}
