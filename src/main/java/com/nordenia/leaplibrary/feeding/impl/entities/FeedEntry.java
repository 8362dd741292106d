/*
 * Holds one entry's ids and clearances together with its asset. toVO converts the entry to
 * FeedEntryVO, and writeObject and readObject use AssetContent's string helpers: the three strings
 * first, then the asset, read back in the same order.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** One entry of a document feed: the asset it brings and the clearances ("realm|ring;...") it needs. */
public class FeedEntry {
	private String idFeedEntry;
	private String feedId;
	private String clearances;
	private AssetContent assetContent;

	public FeedEntry() {
	}

	public FeedEntry(String idFeedEntry, String feedId, String clearances, AssetContent assetContent) {
		this.idFeedEntry = idFeedEntry;
		this.feedId = feedId;
		this.clearances = clearances;
		this.assetContent = assetContent;
	}

	public String getIdFeedEntry() { return idFeedEntry; }
	public String getFeedId() { return feedId; }
	public String getClearances() { return clearances; }
	public AssetContent getAssetContent() { return assetContent; }

	public FeedEntryVO toVO() {
		FeedEntryVO vo = new FeedEntryVO();
		vo.setIdFeedEntry(idFeedEntry);
		vo.setFeedId(feedId);
		// The VO gets no clearances; an entry without an asset throws NullPointerException here.
		vo.setAssetContent(assetContent.toVO());
		return vo;
	}

	public void writeObject(DataOutputStream out) throws IOException {
		AssetContent.writeString(out, idFeedEntry);
		AssetContent.writeString(out, feedId);
		AssetContent.writeString(out, clearances);
		// This also needs a non-null asset; the asset's fields follow the three strings in the
		// stream.
		assetContent.writeObject(out);
	}

	public void readObject(DataInputStream in) throws IOException {
		idFeedEntry = AssetContent.readString(in);
		feedId = AssetContent.readString(in);
		clearances = AssetContent.readString(in);
		// readObject always creates a new AssetContent and replaces any earlier one.
		assetContent = new AssetContent();
		assetContent.readObject(in);
	}
}
