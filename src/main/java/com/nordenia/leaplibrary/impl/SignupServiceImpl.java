/*
 * Validates the signup input, packs it into one JSON request and sends it to LeapCentral as
 * Login.signup through the shared proxy. The server's answer is returned as the subscriber id.
 * Input errors surface as 307 or 327 before any network call. A failure to build the JSON becomes
 * 0, with the cause attached.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Validator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Creates a named subscriber on LeapCentral, activated on the account with its clearances. */
public class SignupServiceImpl extends ServiceBase {

	public SignupServiceImpl() {
		super(LocalizedStringBase.getInstance());
	}

	/** Returns the new subscriber's id. */
	public String signup(String email, String accountCode, String activationCode, String realm, String firstName, String lastName,
			String pin, String secretQuestion, String secretAnswer, String corporateId, int subscriberType, JSONArray jsonClearances)
			throws LeapException {
		// The e-mail is checked before the PIN, so a call with both wrong reports 307.
		if (!Validator.isValidMail(email))
			throw processException(307);
		if (pin == null || pin.length() == 0)
			throw processException(327);
		try {
			// A null clearance array is sent as an empty one, so the request always carries
			// "Clearances".
			JSONObject request = new JSONObject().put("Email", email).put("AccountCode", accountCode)
					.put("ActivationCode", activationCode).put("FirstName", firstName).put("LastName", lastName)
					.put("Pin", pin).put("SecretQuestion", secretQuestion).put("SecretAnswer", secretAnswer)
					.put("CorporateId", corporateId).put("SubscriberType", subscriberType)
					.put("Clearances", jsonClearances != null ? jsonClearances : new JSONArray());
			// Any LeapException from the proxy, such as 318 when there is no network, passes
			// through unchanged.
			return (String) ProfileServiceImpl.proxy().call("Login.signup", request);
		} catch (JSONException e) {
			LeapException exception = processException(0);
			exception.exception = e;
			throw exception;
		}
	}
}
