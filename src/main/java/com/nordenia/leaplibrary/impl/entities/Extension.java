/*
 * Adds JSON conversion to ExtensionVO for Profile's storage: toJSON writes the five fields under
 * capitalized keys, and fromJSON reads the same keys back.
 */
package com.nordenia.leaplibrary.impl.entities;

import com.nordenia.leaplibrary.api.vo.ExtensionVO;

import org.json.JSONException;
import org.json.JSONObject;

public class Extension extends ExtensionVO {

	JSONObject toJSON() throws JSONException {
		return new JSONObject().put("Key", key).put("Value", value).put("Type", type)
				.put("AccountCode", accountCode).put("Application", application);
	}

	static Extension fromJSON(JSONObject json) {
		Extension e = new Extension();
		// A missing key gives null rather than an empty string, so a null field that toJSON left
		// out comes back as null.
		e.key = json.optString("Key", null);
		e.value = json.optString("Value", null);
		e.type = json.optString("Type", null);
		e.accountCode = json.optString("AccountCode", null);
		e.application = json.optString("Application", null);
		return e;
	}
}
