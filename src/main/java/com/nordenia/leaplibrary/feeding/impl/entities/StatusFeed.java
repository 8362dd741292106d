package com.nordenia.leaplibrary.feeding.impl.entities;

/**
 * Sync state of a feed on the device: the sequence number of the last change applied ("-1"
 * before the first sync), and whether it must be reconciled with files already on disk.
 */
public class StatusFeed {
	public String idFeed;
	public String name;
	public String sequenceNumber;
	public boolean conciliate;
	public boolean optimized;
}
