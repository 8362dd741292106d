/*
 * Account operations for subscribers identified by e-mail plus account code. Every call except
 * logout takes both, and all calls report failure as a LeapException.
 */
package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.commons.error.LeapException;

import org.json.JSONArray;

/** Sign up, log in and PIN recovery of subscribers known by e-mail. */
public interface AccountNamedService {
	void signup(String email, String firstName, String lastName, String pin, String secretQuestion, String secretAnswer, String accountCode, String activationCode, String corporateId, JSONArray jsonClearances) throws LeapException;
	void login(String email, String accountCode, String pin, boolean rememberPin) throws LeapException;
	boolean isEmailInUse(String email, String accountCode) throws LeapException;
	/**
	 * Takes the answer to the question that secretQuestion returns for the same e-mail and account
	 * code, whereas recoverPassword needs no answer.
	 */
	void resetPassword(String email, String accountCode, String secretAnswer) throws LeapException;
	void recoverPassword(String email, String accountCode) throws LeapException;
	String secretQuestion(String email, String accountCode) throws LeapException;
	boolean existProfile(String email, String accountCode) throws LeapException;
	void logout() throws LeapException;
}
