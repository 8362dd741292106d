/*
 * Fetches the subscriber's messages with the synchronous "Messaging.getMessagesToUser" call, turns
 * each array element into a MessageForUserVO of Id and MessageText, and hands the list to the
 * delegate; either delegate callback runs before the method returns.
 */
package com.nordenia.leaplibrary.messaging.impl;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.messaging.api.delegates.UserMessageServiceDelegate;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVO;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The messages LeapCentral keeps for the logged-in subscriber. */
public class UserMessageServiceImpl {

	/** LeapCentral's answer, or its error, goes to the delegate on the calling thread. */
	public void getMessagesToUser(UserMessageServiceDelegate delegate) throws LeapException {
		JSONArray array;
		try {
			array = (JSONArray) CommunicationHubSync.getInstance().getProxy().call("Messaging.getMessagesToUser");
		} catch (LeapException e) {
			// A failed call is reported to the delegate and not rethrown, so the success callback
			// is skipped.
			delegate.getMessagesToUserFailed(new LeapError(e));
			return;
		}
		MessageForUserVOList list = new MessageForUserVOList();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			// A missing Id gives null and a missing MessageText an empty string; an empty array
			// yields an empty list.
			list.add(new MessageForUserVO(json.optString("Id", null), json.optString("MessageText", "")));
		}
		delegate.getMessagesToUserSuccessful(list);
	}
}
