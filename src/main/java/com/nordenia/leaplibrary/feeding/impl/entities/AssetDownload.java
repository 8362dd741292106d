package com.nordenia.leaplibrary.feeding.impl.entities;

/**
 * A row of the download queue: which asset of which feed to fetch from url for which subscriber,
 * its expected MD5 checksum and size, the system DownloadManager id once started, and retry state.
 * feedEntry is the Base64 of the entry's writeObject form.
 */
public class AssetDownload {
	public String feedId;
	public String assetId;
	public String subscriberId;
	public String url;
	public String checksum;
	public long size;
	public String clearances;
	public String feedEntry;
	public long checkIn;
	public int failedCount;
	public long downloadManagerId;
	public int onDemand;
	public int onlyWifi;
	public boolean optimized;
	public boolean downloable;
}
