/*
 * An activation request for LeapCentral, serialized by toJSON.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class LCActivationRequestVO {
	public String accountCode;
	public String activationCode;
	public String subscriberAlias;

	public JSONObject toJSON() throws JSONException {
		// A null field's key is dropped by JSONObject.put rather than sent as null.
		return new JSONObject().put("AccountCode", accountCode).put("ActivationCode", activationCode)
				.put("SubscriberAlias", subscriberAlias);
	}
}
