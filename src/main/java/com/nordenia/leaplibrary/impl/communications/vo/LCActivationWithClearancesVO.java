/*
 * An activation request that also carries a clearance list under "Clearances".
 */
package com.nordenia.leaplibrary.impl.communications.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class LCActivationWithClearancesVO extends LCActivationRequestVO {
	public LCClearanceLevelVOList clearances;

	@Override
	public JSONObject toJSON() throws JSONException {
		// clearances must be set first, or this throws a NullPointerException.
		return super.toJSON().put("Clearances", clearances.toJSON());
	}
}
