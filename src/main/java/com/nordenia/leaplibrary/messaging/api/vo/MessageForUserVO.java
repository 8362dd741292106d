package com.nordenia.leaplibrary.messaging.api.vo;

import java.io.Serializable;

/** A message LeapCentral keeps for the subscriber, shown once after login. */
public class MessageForUserVO implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String id;
	private final String messageText;

	public MessageForUserVO(String id, String messageText) {
		this.id = id;
		this.messageText = messageText;
	}

	public String getId() { return id; }
	public String getMessageText() { return messageText; }
}
