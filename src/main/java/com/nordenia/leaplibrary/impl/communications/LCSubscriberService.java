/*
 * Sends the calling subscriber's requests to LeapCentral through the shared proxy: account
 * activation and deactivation, clearances and wipe acknowledgements. Request value objects are
 * serialized with toJSON before the call. JSON answers are read back into value objects. Errors
 * from the proxy pass through as LeapException, and serialization errors as JSONException.
 */
package com.nordenia.leaplibrary.impl.communications;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.communications.vo.LCActivationRequestVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCActivationResponseVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCClearanceLevelVOList;
import com.nordenia.leaplibrary.impl.communications.vo.LCDeactivationRequestVO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Accounts and clearances of the calling subscriber. */
public class LCSubscriberService {
	private final Proxy proxy;

	LCSubscriberService(Proxy proxy) {
		this.proxy = proxy;
	}

	public LCActivationResponseVO activateUserAccount(LCActivationRequestVO request) throws LeapException, JSONException {
		// Both activation calls share the same answer parsing; only the remote method differs.
		return activation(proxy.call("Subscriber.activateUserAccount", request.toJSON()));
	}

	public LCActivationResponseVO activateUserAccountWithClearances(LCActivationRequestVO request) throws LeapException, JSONException {
		return activation(proxy.call("Subscriber.activateUserAccountWithClearances", request.toJSON()));
	}

	/**
	 * Reads only "AccountCode", and a missing key leaves it null. An answer that is not a
	 * JSONObject fails with a ClassCastException.
	 */
	private static LCActivationResponseVO activation(Object result) {
		LCActivationResponseVO vo = new LCActivationResponseVO();
		vo.accountCode = ((JSONObject) result).optString("AccountCode", null);
		return vo;
	}

	public void deactivateUserAccount(LCDeactivationRequestVO request) throws LeapException, JSONException {
		// Any answer from the server is ignored.
		proxy.call("Subscriber.deactivateUserAccount", request.toJSON());
	}

	public LCClearanceLevelVOList getClearances(String accountCode) throws LeapException {
		LCClearanceLevelVOList list = new LCClearanceLevelVOList();
		// The answer is cast to a JSONArray and handed to the list's fromJSON.
		list.fromJSON((JSONArray) proxy.call("Subscriber.getClearances", accountCode));
		return list;
	}

	/** Confirms that the wipe command was carried out. */
	public void wipeCommandACK(String commandACK) throws LeapException {
		proxy.call("Subscriber.wipeCommandACK", commandACK);
	}
}
