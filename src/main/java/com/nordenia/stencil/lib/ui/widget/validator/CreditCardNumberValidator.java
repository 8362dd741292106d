package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * Blank input gets the empty message. A number that CreditCardUtils refuses gets the invalid
 * message.
 */
public class CreditCardNumberValidator implements PopupEditText.PopupEditValidator {

	private String messageEmpty, messageInvalid;

	/**
	 * Initialize the messageEmpty and messageInvalid
	 * @param res Used to get the string that will set the message for empty or invalid.
	 * @param rEmptyId ID for the message that will be set when the field is empty
	 * @param rInvalidId ID for the message that will be set when the value is invalid
     */
	public CreditCardNumberValidator(Resources res, int rEmptyId, int rInvalidId) {
		this.messageEmpty = res.getString(rEmptyId);
		this.messageInvalid = res.getString(rInvalidId);
	}

	@Override
	public boolean validate(PopupEditText editText, String value, boolean paint) {
		boolean valid;
		String trimValue = value.trim();

		if (trimValue.length() == 0){
			valid = false;
			// When paint is false the result is returned without setting an error.
			if(paint) editText.setError(this.messageEmpty);
		} else if (!CreditCardUtils.isValidCardNumber(value)) {
			valid = false;
			if(paint) editText.setError(this.messageInvalid);
		} else {
			valid = true;
		}

		return valid;
	}

}
