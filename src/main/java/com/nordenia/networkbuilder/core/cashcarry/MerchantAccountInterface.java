package com.nordenia.networkbuilder.core.cashcarry;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Consumer;

/**
 * Form of a merchant account request (CCRequestMerchantAccount).
 */
public interface MerchantAccountInterface {

	void onViewCreated(View view, Bundle savedInstanceState);

	/** The applicant as entered in the form. */
	Consumer getData();

	void clearFields();
}
