/*
 * Rejects a blank value with the empty message, and otherwise defers to
 * ValidatorUtils.isValidStringName on the trimmed text. Errors are painted only when paint is
 * true.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class NameValidator implements PopupEditText.PopupEditValidator {

	private String emptyMessage, invalidMessage;

	public NameValidator(Resources res, int rEmptyId, int rInvalidId) {
		this.emptyMessage = res.getString(rEmptyId);
		this.invalidMessage = res.getString(rInvalidId);
	}

	@Override
	public boolean validate(PopupEditText editText, String value, boolean paint) {
		boolean valid;
		String trimValue = value.trim();

		if (trimValue.length() == 0){
			valid = false;
			if(paint) editText.setError(this.emptyMessage);
		} else {
			// Only the trimmed text is checked, so surrounding spaces never cause a rejection
			// here.
			if (!ValidatorUtils.isValidStringName(trimValue)) {
				valid = false;
				if(paint) editText.setError(this.invalidMessage);
			} else {
				valid = true;
			}
		}

		return valid;
	}
}
