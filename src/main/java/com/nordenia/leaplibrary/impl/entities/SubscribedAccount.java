/*
 * Adds JSON conversion to SubscribedAccountVO for Profile's storage, writing and reading
 * AccountCode, CorporateId and Active.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribedAccount extends SubscribedAccountVO {

	JSONObject toJSON() throws JSONException {
		return new JSONObject().put("AccountCode", accountCode).put("CorporateId", corporateId).put("Active", active);
	}

	static SubscribedAccount fromJSON(JSONObject json) {
		SubscribedAccount a = new SubscribedAccount();
		a.accountCode = json.optString("AccountCode", null);
		a.corporateId = json.optString("CorporateId", null);
		// A missing Active key defaults to true, so an entry stored without it counts as active.
		a.active = json.optBoolean("Active", true);
		return a;
	}
}
