package com.nordenia.networkbuilder.ui.validators;

import android.content.res.Resources;

/** The card number: required, and a number CreditCardUtils accepts. */
public class CreditCardNumberValidator extends com.nordenia.stencil.lib.ui.widget.validator.CreditCardNumberValidator {

	public CreditCardNumberValidator(Resources res, int rEmptyId, int rInvalidId) {
		super(res, rEmptyId, rInvalidId);
	}
}
