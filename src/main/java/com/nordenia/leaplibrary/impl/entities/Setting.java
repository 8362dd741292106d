/*
 * Adds JSON conversion to SettingVO for Profile's storage: toJSON writes key, value, type, account
 * code and application under capitalized keys, and fromJSON reads them back.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.api.vo.SettingVO;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends SettingVO {

	JSONObject toJSON() throws JSONException {
		return new JSONObject().put("Key", key).put("Value", value).put("Type", type)
				.put("AccountCode", accountCode).put("Application", application);
	}

	static Setting fromJSON(JSONObject json) {
		Setting s = new Setting();
		// A missing key gives null here too, so fields that toJSON left out because they were null
		// come back as null.
		s.key = json.optString("Key", null);
		s.value = json.optString("Value", null);
		s.type = json.optString("Type", null);
		s.accountCode = json.optString("AccountCode", null);
		s.application = json.optString("Application", null);
		return s;
	}
}
