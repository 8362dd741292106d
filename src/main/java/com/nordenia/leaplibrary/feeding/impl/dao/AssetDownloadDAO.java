package com.nordenia.leaplibrary.feeding.impl.dao;

import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;

import java.util.ArrayList;

public interface AssetDownloadDAO {
	AssetDownload getAssetDownload(String feedId, String assetId, String subscriberId) throws DataAccessException;
	boolean isEmpty() throws DataAccessException;
	/** Inserts the row or replaces the one for the same feed, asset and subscriber. */
	void save(AssetDownload assetDownload) throws DataAccessException;
	/** Removes the row from the queue. */
	void finishDownload(AssetDownload assetDownload) throws DataAccessException;
	ArrayList<AssetDownload> getFeedPendingDownload(String feedId) throws DataAccessException;
	/** Rows that failed at least once and may still be downloaded. */
	ArrayList<AssetDownload> getPendingFailedDownload(String subscriberId) throws DataAccessException;
}
