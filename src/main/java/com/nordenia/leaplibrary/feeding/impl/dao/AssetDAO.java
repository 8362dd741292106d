package com.nordenia.leaplibrary.feeding.impl.dao;

import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;

public interface AssetDAO {
	/** Records the entry's asset for the subscriber (action 2 removes it and its file). */
	void process(FeedEntry feedEntry, String subscriberId) throws DataAccessException;
	boolean isDownloable(FeedEntry feedEntry, String subscriberId, boolean onDemand) throws DataAccessException;
	AssetContentVO getAsset(String feedId, String subscriberId, String assetId) throws DataAccessException;
	AssetContentVO getAssetByName(String feedId, String subscriberId, String name) throws DataAccessException;
}
