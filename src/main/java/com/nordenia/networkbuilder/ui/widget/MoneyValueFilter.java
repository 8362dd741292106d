/*
 * Validates each edit of a money field: after the digit listener filters the input, the full
 * resulting text is rebuilt and the edit is rejected if it has more than two decimals.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.text.Spanned;
import android.text.method.DigitsKeyListener;

/** Key listener for an amount of money: digits and one decimal point, at most two decimals. */
public class MoneyValueFilter extends DigitsKeyListener {

	private static final int DECIMAL_DIGITS = 2;

	public MoneyValueFilter() {
		super(false, true);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		CharSequence out = super.filter(source, start, end, dest, dstart, dend);
		if (out != null) {
			source = out;
			start = 0;
			end = out.length();
		}
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		int point = result.indexOf('.');
		// For example, "12.34" plus "5" gives three decimals, so returning "" drops the insertion.
		if (point >= 0 && result.length() - point - 1 > DECIMAL_DIGITS) {
			return "";
		}
		return out;
	}
}
