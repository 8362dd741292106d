/*
 * An error is built from a code and domain, optionally with a cause whose message becomes the
 * description, or copied field by field from a LeapException.
 */
package com.nordenia.leaplibrary.commons.error;

/**
 * Error reported to delegates: same fields as {@link LeapException}.
 */
public class LeapError {
	public int code;
	public String domain;
	public String description;
	public Throwable exception;

	public LeapError(int code, String domain) {
		this.code = code;
		this.domain = domain;
	}

	public LeapError(int code, String domain, Throwable exception) {
		this(code, domain);
		this.exception = exception;
		if (exception != null)
			this.description = exception.getMessage();
	}

	public LeapError(LeapException leapException) {
		this(leapException.code, leapException.domain);
		this.description = leapException.description;
		this.exception = leapException.exception;
	}

	@Override
	public String toString() {
		// With code 5, domain LeapCentral and no description, this gives "LeapError LeapCentral 5:
		// null".
		return "LeapError " + domain + " " + code + ": " + description;
	}
}
