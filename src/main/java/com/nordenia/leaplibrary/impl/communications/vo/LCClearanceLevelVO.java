/*
 * Converts one clearance between its JSON form and these public fields.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import org.json.JSONException;
import org.json.JSONObject;

/** A clearance on the wire: {"Realm","Ring"} plus "Action"/"ExpiresAt" when assigning. */
public class LCClearanceLevelVO {
	public String realm;
	public int ring;
	public String action;
	public String expiresAt;

	public JSONObject toJSON() throws JSONException {
		// A null action or expiry drops its key, but ring is always sent.
		return new JSONObject().put("Realm", realm).put("Ring", ring).put("Action", action).put("ExpiresAt", expiresAt);
	}

	public static LCClearanceLevelVO fromJSON(JSONObject json) {
		LCClearanceLevelVO vo = new LCClearanceLevelVO();
		// Missing string keys leave their fields null.
		vo.realm = json.optString("Realm", null);
		// A missing or non-numeric "Ring" reads as 0.
		vo.ring = json.optInt("Ring");
		vo.action = json.optString("Action", null);
		vo.expiresAt = json.optString("ExpiresAt", null);
		return vo;
	}
}
