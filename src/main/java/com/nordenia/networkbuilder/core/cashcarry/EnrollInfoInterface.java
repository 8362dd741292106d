package com.nordenia.networkbuilder.core.cashcarry;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;

/**
 * Personal data form of the cash-and-carry enrollment.
 */
public interface EnrollInfoInterface {

	void onViewCreated(View view, Bundle savedInstanceState);

	void setData(EnrollPojo enrollPojo);

	/** The enrollment with the form's fields written into it. */
	EnrollPojo getData();

	/** True when the terms and conditions box is ticked. */
	boolean acceptTermsAndCondition();

	void fillShipAddress(Address address);

	void fillBillAddress(Address address);
}
