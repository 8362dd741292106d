package com.nordenia.stencil.lib.ui.util;

import android.content.Context;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;

/**
 * Tells errors of the central server apart and gives their text.
 */
public class LeapErrorUtil {

	public static final String DOMAIN_LEAP_CENTRAL = "LeapCentral";

	private LeapErrorUtil() {}

	public static boolean isErrorFromLeapCentral(LeapException exception) {
		return exception != null && DOMAIN_LEAP_CENTRAL.equals(exception.domain);
	}

	/**
	 * The server's own description, or a generic text with the code when it sent none.
	 */
	public static String getErrorFromLeapCentral(Context context, LeapException exception) {
		if (exception.description != null && exception.description.length() > 0)
			return exception.description;
		return context.getString(R.string.stencil__dialog_error_leapcentral, exception.code);
	}
}
