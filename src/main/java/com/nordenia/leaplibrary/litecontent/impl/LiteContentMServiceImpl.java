package com.nordenia.leaplibrary.litecontent.impl;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.litecontent.api.delegates.LiteContentMListenerDelegate;

/** The document feeds of the current subscriber and their assets. */
public class LiteContentMServiceImpl {

	public void registerLiteContentMListener(LiteContentMListenerDelegate listener) {
		FeedServiceSync.getInstance().registerLiteContentMListener(listener);
	}

	public FeedVOList retrieveSubscribedAssetsFeeds() throws LeapException {
		return FeedServiceSync.getInstance().retrieveSubscribedFeeds("LITE_CONTENT_MANAGEMENT");
	}

	/** Accepts the content of every subscribed on-demand document feed not accepted yet. */
	public void acceptAutomaticallyOnDemandAssets() throws LeapException {
		FeedServiceSync service = FeedServiceSync.getInstance();
		for (Feed feed : service.retrieveSubscribedFeedsWithoutCallFlag(1))
			if (feed.onDemand && !feed.download)
				service.downloadOnDemandFeed(feed.idFeed, true, feed.type);
	}

	/** The next pass of the download worker reconciles the feeds with the files on disk. */
	public void reconcileSubscribedFeeds() throws LeapException {
		MobileLibraryFactory.getInstance().setInConciliationMode(true);
	}

	/** The asset of that name received on the feed, or null. */
	public AssetContentVO getAsset(String feedId, String assetName) throws LeapException {
		return new AssetDAOImpl().getAssetByName(feedId, new ProfileServiceImpl().getCurrentSubscriber(), assetName);
	}
}
