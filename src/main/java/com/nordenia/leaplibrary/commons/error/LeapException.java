package com.nordenia.leaplibrary.commons.error;

/**
 * Error of the library or of LeapCentral: a numeric code, the domain it comes from
 * ("LeapMobileLibrary", "LeapCentral", "LeapFeedingModule"...), a description and the cause.
 */
public class LeapException extends Exception {
	private static final long serialVersionUID = 1L;

	public int code;
	public String domain;
	public String description;
	public Throwable exception;

	/** An error the app itself raises: the mobile library's domain. */
	public LeapException() {
		this.domain = "LeapMobileLibrary";
	}

	public LeapException(int code, String domain, Throwable exception) {
		this.code = code;
		this.domain = domain;
		this.exception = exception;
		if (exception != null)
			this.description = exception.getMessage();
	}

	@Override
	public String getMessage() {
		return description;
	}

	@Override
	public String toString() {
		return "LeapException " + domain + " " + code + ": " + description;
	}
}
