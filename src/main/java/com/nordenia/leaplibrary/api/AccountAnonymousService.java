/*
 * Anonymous counterpart of AccountNamedService: login takes the guid where the named login takes
 * an e-mail, and every failure arrives as a LeapException.
 */
package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.commons.error.LeapException;

import org.json.JSONArray;

/** Subscribers known only by a server-given guid. */
public interface AccountAnonymousService {
	String signup(String pin, String accountCode, String activationCode, JSONArray jsonClearances) throws LeapException;
	void login(String guid, String accountCode, String pin, boolean rememberPin) throws LeapException;
}
