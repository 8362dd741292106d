package com.nordenia.leaplibrary.feeding.impl.dao;

import com.nordenia.leaplibrary.commons.error.LeapException;

/** A failure of the feeding module's database (code 601, domain "LeapFeedingModule"). */
public class DataAccessException extends LeapException {
	private static final long serialVersionUID = 1L;

	public DataAccessException(Exception cause) {
		super(601, "LeapFeedingModule", cause);
	}
}
