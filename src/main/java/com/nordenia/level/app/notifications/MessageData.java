/*
 * Data of a chat push; Gson fills channelSid from the data object's channelSid key.
 */
package com.nordenia.level.app.notifications;

import com.nordenia.notification.model.BaseMessageData;

public class MessageData extends BaseMessageData {

	private String channelSid;

	public MessageData() {
	}

	public String getChannelSid() {
		return channelSid;
	}
}
