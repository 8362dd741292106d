/*
 * After every edit, puts a card-brand icon at the right end of the field when CreditCardUtils
 * accepts the number and one brand check matches. The checks run in the order Visa, Master, Amex,
 * Discover, and the first match wins. In every other case all four compound drawables are cleared,
 * which also removes any icon another piece of code placed on the field.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;

public class CreditCardNumberWatcher implements TextWatcher {

	private EditText view;

	public CreditCardNumberWatcher(EditText view) {
		this.view = view;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		String value = s.toString();
		// card brand icon at the right of the field
		if (CreditCardUtils.isValidCardNumber(value)) {
			if (CreditCardUtils.isVisa(value))
				view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visa, 0);
			else if (CreditCardUtils.isMaster(value))
				view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_mastercard, 0);
			else if (CreditCardUtils.isAmex(value))
				view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_amex, 0);
			else if (CreditCardUtils.isDiscover(value))
				view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_discover, 0);
			else
				view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}

}
