package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class MultipleEmailValidator implements PopupEditText.PopupEditValidator {

	private String emptyMessage, invalidMessage;

	public MultipleEmailValidator(Resources res, int rEmptyId, int rInvalidId) {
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
			String[] emails = value.split("[,]");
			for (int i = 0; i < emails.length; i++) {
				// The first invalid piece sets the error and returns at once, and later pieces are
				// not checked.
				if (!ValidatorUtils.isValidEmail(emails[i].trim())) {
					valid = false;
					if(paint) editText.setError(this.invalidMessage);
					return valid;
				}
			}
			valid = true;
		}

		return valid;
	}

}
