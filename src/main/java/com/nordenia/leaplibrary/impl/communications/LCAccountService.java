/*
 * Wraps LeapCentral's Account calls on a given proxy and turns their answers into value objects or
 * plain strings.
 */
package com.nordenia.leaplibrary.impl.communications;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.communications.vo.LCAccountResourceVO;

import org.json.JSONObject;

public class LCAccountService {
	private final Proxy proxy;

	/**
	 * Package-private, so instances come from classes in this package, such as
	 * CommunicationHubSync passing its proxy.
	 */
	LCAccountService(Proxy proxy) {
		this.proxy = proxy;
	}

	public LCAccountResourceVO getResource(String keyName, String accountCode) throws LeapException {
		JSONObject json = (JSONObject) proxy.call("Account.getResource", keyName, accountCode);
		LCAccountResourceVO vo = new LCAccountResourceVO();
		// Absent keys leave the fields null rather than empty.
		vo.key = json.optString("Key", null);
		vo.value = json.optString("Value", null);
		return vo;
	}

	/** A pending wipe command id for the caller on that account, or "" when there is none. */
	public String validateSwitch(String accountCode, String applicationCode) throws LeapException {
		Object result = proxy.call("Account.validateSwitch", accountCode, applicationCode);
		// A null answer becomes "", so callers test the length instead of testing for null.
		return result == null ? "" : result.toString();
	}
}
