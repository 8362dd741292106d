/*
 * Signs up and logs in anonymous subscribers through LeapCentral. signup checks the account code
 * and PIN locally, then calls Login.anonymousSignup on the proxy and returns its string result.
 * login sends the guid, account code, PIN and device id to Login.anonymousLogin, starts a session
 * from the answer, and only then runs checkWipe.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.AccountAnonymousService;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.impl.entities.Profile;

import org.json.JSONArray;
import org.json.JSONObject;

/** Anonymous subscribers: LeapCentral gives a guid at signup, which then logs in with the PIN. */
public class AccountAnonymousServiceImpl extends ServiceBase implements AccountAnonymousService {

	public AccountAnonymousServiceImpl() {
		super(LocalizedStringBase.getInstance());
	}

	@Override
	public String signup(String pin, String accountCode, String activationCode, JSONArray jsonClearances) throws LeapException {
		// The checks run in order: a missing account code gives 313, an invalid one 311, and a
		// missing PIN 327; the first failure is thrown.
		if (accountCode == null || accountCode.length() == 0)
			throw processException(313);
		if (!Validator.isValidAccountCode(accountCode))
			throw processException(311);
		if (pin == null || pin.length() == 0)
			throw processException(327);
		// Null clearances are sent as an empty JSON array.
		return (String) ProfileServiceImpl.proxy().call("Login.anonymousSignup", pin, accountCode, activationCode,
				jsonClearances != null ? jsonClearances : new JSONArray());
	}

	@Override
	public void login(String guid, String accountCode, String pin, boolean rememberPin) throws LeapException {
		// Only the account code is checked locally; the guid and PIN go to the server as given.
		if (accountCode == null || accountCode.length() == 0)
			throw processException(313);
		JSONObject answer = (JSONObject) ProfileServiceImpl.proxy().call("Login.anonymousLogin", guid, accountCode, pin,
				ProfileServiceImpl.deviceId());
		Profile profile = new ProfileServiceImpl().startSession(answer, pin, rememberPin, accountCode);
		// Runs after the session is started, because it needs the resulting profile.
		LoginServiceImpl.checkWipe(answer, profile, accountCode);
	}
}
