/*
 * Maps between the leap library's current profile and the app's personal-data entities, using the
 * library manager that Guice injects. Reading copies first name, last name and e-mail into a fresh
 * MyData. Writing loads the same profile, overwrites those three fields and saves it, so the
 * profile's other fields keep their values.
 */
package com.nordenia.stencil.lib.core.account;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.core.account.entity.MyData;
import com.nordenia.stencil.lib.core.account.entity.MyDataInformation;

/**
 * Reads and writes the personal data of the current profile.
 */
class AccountServiceImpl implements AccountService {

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Override
    public MyData getMyData() throws LeapException {
        Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
        // A new object on each call, so edits to it do not touch the profile; changes go back only
        // through updateMyInformationData.
        MyData data = new MyData();
        data.firstName = profile.firstName;
        data.lastName = profile.lastName;
        data.email = profile.email;
        return data;
    }

    @Override
    public void updateMyInformationData(MyDataInformation data) throws LeapException {
        // The cast is needed because updateProfile is called on ProfileServiceImpl; any other
        // ProfileService implementation makes this line throw ClassCastException.
        ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
        Profile profile = profileService.getCurrentProfile();
        profile.firstName = data.firstName;
        profile.lastName = data.lastName;
        profile.email = data.email;
        profileService.updateProfile(profile);
    }
}
