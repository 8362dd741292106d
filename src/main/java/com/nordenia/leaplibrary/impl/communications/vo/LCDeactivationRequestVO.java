/*
 * Carries the account and activation codes of a deactivation request and writes them as JSON under
 * AccountCode and ActivationCode; org.json drops a key whose value is null.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class LCDeactivationRequestVO {
	public String accountCode;
	public String activationCode;

	public JSONObject toJSON() throws JSONException {
		return new JSONObject().put("AccountCode", accountCode).put("ActivationCode", activationCode);
	}
}
