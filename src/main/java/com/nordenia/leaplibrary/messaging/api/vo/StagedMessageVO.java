package com.nordenia.leaplibrary.messaging.api.vo;

/** LeapCentral's answer to a posted message; getMessage() is the reply content. */
public class StagedMessageVO {
	private final String id;
	private final String messageType;
	private final String message;

	public StagedMessageVO(String id, String messageType, String message) {
		this.id = id;
		this.messageType = messageType;
		this.message = message;
	}

	public String getId() { return id; }
	public String getMessageType() { return messageType; }
	public String getMessage() { return message; }
}
