package com.nordenia.networkbuilder.ui.shopfactor;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.enroll.entity.PreEnrollRequest;

/**
 * The lead's personal data form of the pre-enrollment (RegisterLead).
 */
public interface PreEnrollPersonalInformationInterface {

	void onViewCreated(View view, Bundle savedInstanceState);

	/** A new request filled from the form; the sponsor is added by the caller. */
	PreEnrollRequest getPreEnrollRequest();

	void clearForm();
}
