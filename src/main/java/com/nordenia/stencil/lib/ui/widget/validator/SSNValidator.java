/*
 * Counts digits only, ignoring every other character, and requires exactly nine.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class SSNValidator implements PopupEditText.PopupEditValidator {

	private String emptyMessage, invalidMessage;

	public SSNValidator(Resources res, int rEmptyId, int rInvalidId) {
		this.emptyMessage = res.getString(rEmptyId);
		this.invalidMessage = res.getString(rInvalidId);
	}

	@Override
	public boolean validate(PopupEditText editText, String value, boolean paint) {

		boolean valid;
		// For example, "123-45-6789" becomes "123456789", which is nine digits and passes. Input
		// with no digits at all gets the empty message.
		String trimValue = value.trim().replaceAll("[^0-9]", "");

		if (trimValue.length() == 0){
			valid = false;
			if(paint) editText.setError(this.emptyMessage);
		} else if (trimValue.length() != 9) {
			valid = false;
			if(paint) editText.setError(this.invalidMessage);
		} else {
			valid = true;
		}

		return valid;

	}

}
