package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * Blank input gets the empty message. Otherwise the trimmed value must pass isValidEmail.
 */
public class EmailValidator implements PopupEditText.PopupEditValidator {

	private String emptyMessage, invalidMessage;

	/**
	 * Initialize the emptyMessage and invalidMessage
	 * @param res Used to get the string that will set the message for empty or invalid.
	 * @param rEmptyId ID for the message that will be set when the field is empty
	 * @param rInvalidId ID for the message that will be set when the value is invalid
     */
	public EmailValidator(Resources res, int rEmptyId, int rInvalidId) {
		this.emptyMessage = res.getString(rEmptyId);
		this.invalidMessage = res.getString(rInvalidId);
	}

	@Override
	public boolean validate(PopupEditText editText, String value, boolean paint) {
		boolean valid;
		String trimValue = value.trim();

		if (trimValue.length() == 0){
			valid = false;
			// Errors are set only when paint is true, and the result is the same either way.
			if(paint) editText.setError(this.emptyMessage);
		} else if (!ValidatorUtils.isValidEmail(trimValue)) {
			valid = false;
			if(paint) editText.setError(this.invalidMessage);
		} else {
			valid = true;
		}

		return valid;
	}

}
