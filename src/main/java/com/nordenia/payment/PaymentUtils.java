/*
 * Starts the card.io scanning activity from a fragment, set up for camera scanning with no manual
 * entry fallback.
 */
package com.nordenia.payment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import io.card.payment.CardIOActivity;

public class PaymentUtils {

	private static final int MY_SCAN_REQUEST_CODE = 100;

	public static void callCardReader(Activity mActivity, Fragment fragment) {

		Intent scanIntent = new Intent(mActivity, CardIOActivity.class);

		// Expiry, postal code, cardholder name and CVV are all marked not required, so the scan
		// cannot demand them.
		scanIntent.putExtra(
				CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE,
				false);
		scanIntent.putExtra(
				CardIOActivity.EXTRA_RESTRICT_POSTAL_CODE_TO_NUMERIC_ONLY,
				false);
		scanIntent.putExtra(
				CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, false);
		scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
		scanIntent.putExtra(
				CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
		
		scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true);
		
		scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);

		// Starting from the fragment routes the result to that fragment's onActivityResult with
		// request code 100, which the caller must check for there.
		fragment.startActivityForResult(scanIntent,
				MY_SCAN_REQUEST_CODE);
	}

}
