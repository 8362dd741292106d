package com.nordenia.stencil.lib.ui.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a text field free of leading blanks and clears its error once the user edits it.
 */
public class EditTextWatcher implements TextWatcher {

	private final EditText editText;

	public EditTextWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		int blanks = 0;
		while (blanks < s.length() && Character.isWhitespace(s.charAt(blanks)))
			blanks++;
		if (blanks > 0) {
			s.delete(0, blanks);
			return;
		}
		if (editText.getError() != null)
			editText.setError(null);
	}
}
