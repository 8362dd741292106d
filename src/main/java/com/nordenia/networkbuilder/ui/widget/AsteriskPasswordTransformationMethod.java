package com.nordenia.networkbuilder.ui.widget;

/**
 * Masks a card field: everything when maskAll (a verification code), else all but the last four
 * digits of a card number.
 */
public class AsteriskPasswordTransformationMethod extends AsteriskCardPasswordTransformationMethod {

	public AsteriskPasswordTransformationMethod(boolean maskAll) {
		super(maskAll);
	}
}
