/*
 * Base class for the library's services. It turns numeric codes into LeapError or LeapException
 * objects in the "LeapMobileLibrary" domain, with descriptions looked up in the
 * LocalizedStringBase passed in.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;

/** Builds the library's errors ("LeapMobileLibrary") with their descriptions. */
public class ServiceBase {
	private final LocalizedStringBase strings;

	public ServiceBase(LocalizedStringBase strings) {
		this.strings = strings;
	}

	/**
	 * Builds a new error each time. A code that is not listed still gets a description, such as
	 * "Error 999".
	 */
	public LeapError processError(int code) {
		LeapError error = new LeapError(code, "LeapMobileLibrary");
		error.description = strings.getString(code);
		return error;
	}

	/** Fills in a missing description. */
	public LeapError processError(LeapError error) {
		// A description that is already set is kept; only a null one is filled from the code.
		if (error.description == null)
			error.description = strings.getString(error.code);
		return error;
	}

	/**
	 * Returns the exception instead of throwing it, so callers write throw processException(code).
	 */
	public LeapException processException(int code) {
		LeapException exception = new LeapException(code, "LeapMobileLibrary", null);
		exception.description = strings.getString(code);
		return exception;
	}

	/** Fills in a missing description. */
	public LeapException processException(LeapException exception) {
		if (exception.description == null)
			exception.description = strings.getString(exception.code);
		return exception;
	}
}
