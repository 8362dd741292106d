package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * Fails only on blank or whitespace-only text. Any other value passes and leaves the error
 * untouched.
 */
public class EmptyValidator implements PopupEditText.PopupEditValidator {

	private String message;

	/**
	 * Initialize the message that the field is empty
	 * @param res Used to get the string and set the message that the field is empty
	 * @param rId ID of the message that will be set
     */
	public EmptyValidator(Resources res, int rId) {
		this.message = res.getString(rId);
	}

	@Override
	public boolean validate(PopupEditText editText, String value, boolean paint) {

		// value must not be null.
		if (value.trim().length() == 0){
            if(paint) editText.setError(this.message);
			return false;
		}

		return true;

	}

}
