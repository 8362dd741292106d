/*
 * Carries one change of a feed between the feeding module and its listeners: the entry id, the id
 * of its feed and the asset content it brings.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

/** One change of a feed: for a document feed, the asset it brings. */
public class FeedEntryVO {
	private String idFeedEntry;
	private String feedId;
	private AssetContentVO assetContent;

	public String getIdFeedEntry() { return idFeedEntry; }
	public void setIdFeedEntry(String idFeedEntry) { this.idFeedEntry = idFeedEntry; }
	public String getFeedId() { return feedId; }
	public void setFeedId(String feedId) { this.feedId = feedId; }
	public AssetContentVO getAssetContent() { return assetContent; }
	public void setAssetContent(AssetContentVO assetContent) { this.assetContent = assetContent; }
	/**
	 * Returns the same field as getAssetContent, because the class has no separate document field.
	 */
	public AssetContentVO getDocumentContent() { return assetContent; }
}
