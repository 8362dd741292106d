/*
 * Declares the enrollment step's contract: bind a view with a sponsor, set sponsor values and a
 * change listener, validate passwords and PIN, then produce a SubmitEnroll.
 */
package com.nordenia.level.app.interfaces;

import android.view.View;

import com.nordenia.level.app.impl.EnrollPromoterInfoInterfaceImpl;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;

public interface EnrollPromoterInformationInterface {
    SubmitEnroll getSubmitEnroll();
    void setSponsor(String sponsor);
    String getSponsor();
    void setSponsorId(String sponsorId);
    boolean validatePasswords();
    boolean validatePin();
    void onViewCreated(View rootView, String sponsor);
    void setOnSponsorChangeListener(EnrollPromoterInfoInterfaceImpl.OnSponsorChangeListener onSponsorChangeListener);
}
