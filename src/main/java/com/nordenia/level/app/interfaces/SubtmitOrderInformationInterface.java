/*
 * Declares a reduced enrollment contract with the same SubmitEnroll, sponsor-id, view and listener
 * methods as EnrollPromoterInformationInterface, without sponsor access or validation.
 */
package com.nordenia.level.app.interfaces;

import android.view.View;

import com.nordenia.level.app.impl.EnrollPromoterInfoInterfaceImpl;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;

public interface SubtmitOrderInformationInterface {
    SubmitEnroll getSubmitEnroll();
    void setSponsorId(String sponsorId);
    void onViewCreated(View rootView, String sponsor);
    void setOnSponsorChangeListener(EnrollPromoterInfoInterfaceImpl.OnSponsorChangeListener onSponsorChangeListener);
}
