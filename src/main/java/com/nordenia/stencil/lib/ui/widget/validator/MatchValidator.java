/*
 * Passes when the value is not blank and equals the other field's current text exactly. The
 * comparison is untrimmed and case-sensitive, so "abc " does not match "abc". The error is shown
 * only when paint is true.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;
import android.widget.EditText;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * Can be used for password check
 */
public class MatchValidator implements PopupEditText.PopupEditValidator {

	private EditText compareView;
	private String messageEmpty, messageNotMatch;

	public MatchValidator(Resources res, EditText compView, int rEmptyId, int rNotMatchId) {
		this.compareView = compView;
		this.messageEmpty = res.getString(rEmptyId);
		this.messageNotMatch = res.getString(rNotMatchId);
	}

	@Override
	public boolean validate(PopupEditText editText, String value, boolean paint) {
		boolean valid;

		if (value.trim().length() == 0){
			valid = false;
			if(paint) editText.setError(this.messageEmpty);
		} else {
			String toCompare = compareView.getText().toString();
			// The other field is read at validation time, so edits made there after this field was
			// typed are still caught.
			if (!toCompare.equals(value)){
				valid = false;
				if(paint) editText.setError(this.messageNotMatch);
			} else {
				valid = true;
			}
		}

		return valid;
	}

}
