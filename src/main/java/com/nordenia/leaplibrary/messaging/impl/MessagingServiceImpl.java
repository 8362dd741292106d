/*
 * Turns a SubscriberMessageVO into a JSON object with capitalized keys, sends it synchronously as
 * "Messaging.sendMessage" through the communication hub's proxy, and wraps the reply's Id,
 * MessageType and Message into a StagedMessageVO. A JSON building error is rethrown as
 * LeapException; exceptions from the call itself are not caught here.
 */
package com.nordenia.leaplibrary.messaging.impl;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/** Posts the subscriber's messages to LeapCentral, which answers each with its reply. */
public class MessagingServiceImpl {

	public StagedMessageVO sendMessage(SubscriberMessageVO message) throws LeapException {
		JSONObject request;
		try {
			// A null postedAt is replaced by the current time, so the request carries a PostedAt
			// value either way.
			request = new JSONObject().put("Id", message.getId()).put("MessageType", message.getMessageType())
					.put("Ttl", message.getTtl()).put("MessageEncoding", message.getMessageEncoding())
					.put("Content", message.getContent())
					.put("PostedAt", IsoDate.dateToString(message.getPostedAt() != null ? message.getPostedAt() : new Date(), 3));
		} catch (JSONException e) {
			throw new LeapException(0, "LeapMobileLibrary", e);
		}
		JSONObject answer = (JSONObject) CommunicationHubSync.getInstance().getProxy().call("Messaging.sendMessage", request);
		// optString with a null default gives null fields for missing reply keys instead of
		// throwing.
		return new StagedMessageVO(answer.optString("Id", null), answer.optString("MessageType", null), answer.optString("Message", null));
	}
}
