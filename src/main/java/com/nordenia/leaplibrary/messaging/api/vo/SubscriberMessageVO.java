package com.nordenia.leaplibrary.messaging.api.vo;

import java.util.Date;

/**
 * A message the subscriber posts to LeapCentral: its id, type (which service handles it), time to
 * live in seconds (0: none), encoding of the content ("json") and the content.
 */
public class SubscriberMessageVO {
	private String id;
	private String messageType;
	private int ttl;
	private String messageEncoding;
	private String content;
	private Date postedAt;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getMessageType() { return messageType; }
	public void setMessageType(String messageType) { this.messageType = messageType; }
	public int getTtl() { return ttl; }
	public void setTtl(int ttl) { this.ttl = ttl; }
	public String getMessageEncoding() { return messageEncoding; }
	public void setMessageEncoding(String messageEncoding) { this.messageEncoding = messageEncoding; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public Date getPostedAt() { return postedAt; }
	public void setPostedAt(Date postedAt) { this.postedAt = postedAt; }
}
