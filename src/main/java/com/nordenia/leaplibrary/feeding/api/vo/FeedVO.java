package com.nordenia.leaplibrary.feeding.api.vo;

/**
 * A feed the subscriber is subscribed to. type is "Table" (rows, read with queryTable) or
 * "Document" (assets with files). sequenceNumber is the last change received.
 */
public class FeedVO {
	public String idFeed;
	public String name;
	public String type;
	public String sequenceNumber;

	public String getIdFeed() { return idFeed; }
	public String getName() { return name; }
	public String getType() { return type; }
	public String getSequenceNumber() { return sequenceNumber; }
}
