/*
 * Receives lite content feed events and forwards only the end of a feed synchronization to
 * PresentationServiceImpl.feedingSynchronizationFinish, which reloads the versions and restarts
 * the save job. The two confirmation callbacks return false, and every other callback has an empty
 * body.
 */
package com.nordenia.stencil.lib.core.presentations;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.Downloader;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.delegates.LiteContentMListenerDelegate;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;

/**
 * Created in PresentationServiceImpl.prepare, which registers it with the lite content service.
 */
public class PresentationsListener implements LiteContentMListenerDelegate{
	
	/**
	 * Set once in the constructor and used only by the two synchronization-finished callbacks.
	 */
	private PresentationServiceImpl resourceModule;
	
	public PresentationsListener(PresentationServiceImpl resourceModule){
		this.resourceModule = resourceModule; 
	}

	/**
	 * The feed change, download and error callbacks below are empty, so those events leave
	 * presentations untouched.
	 */
	@Override
	public void liteContentMDidReceiveChange(FeedEntryLiteContentMVO feed) {}

	@Override public void liteContentMDidReceiveDownloadProgress(
			float aDownloadProgress, int aBytesDownloaded,
			AssetContentVO assetInfoVO, FeedVO feedVO) {}

	@Override public void liteContentMDidDetectDownloadError(LeapException anLeapException,
			AssetContentVO assetInfoVO, FeedVO feedVO) {}

	@Override public void liteContentMDidCancelDownload(AssetContentVO assetInfoVO,
			FeedVO feedVO) {}

	@Override public void liteContentMDidReceiveOnDemandContent(FeedVO feedVO) {}

	@Override public void liteContentMDidDetectOnlyWiFiContent(LeapException anError) {}

	@Override public void liteContentMDidDetectClearanceChanges() {}

	@Override public void liteContentMDidDetectClearanceChanges(
			String subscriberID, String subscriberType,
			ClearanceLevelVOList aClearanceVOList) {}

	/**
	 * Returns false for every asset and destination feed without looking at them.
	 */
	@Override
	public boolean confirmConciliationDownload(AssetContentVO assetVO,
			FeedVO destinationFeedVO) {
		return false;
	}

	@Override
	public void liteContentMDidReceiveUnmanagedChange(
			FeedEntryLiteContentMVO feedEntryVO, FeedVO feedVO) 
	{}

	@Override
	public void liteContentMDidReceiveManagedChange(FeedVO feedVO) {}

	@Override
	public void liteContentMDidReceiveOnDemandContent(String feedID) 
	{}

	/**
	 * Likewise returns false whatever asset and feed are passed.
	 */
	@Override
	public boolean doConfirmToDownload(AssetInfoVO assetInfoVO, FeedVO feedVO)
	{
		return false;
	}

	@Override
	public void liteContentMDidDetectedDownloadError(LeapException error) 
	{}

	@Override
	public void liteContentMDidDetectedDownloadError(LeapException error,
			AssetInfoVO assetInfoVO, FeedVO feedVO) 
	{}

	@Override
	public void liteContentMDidCancelDownload(AssetInfoVO assetInfoVO,
			FeedVO feedVO) 
	{}

	@Override
	public void liteContentMDidDetectedFeedSynchronizationError(
			LeapException exception) 
	{}

	@Override
	public void didDownloadStartWithToken(String idToken)
	{}

	@Override
	public void didDownloadProgress(Downloader wrapper, String idToken)
	{}

	@Override
	public void didDownloadEndWithToken(String idToken, String path)
	{}

	@Override
	public void didDownloadErrorWithToken(String idToken, LeapError error)
	{}

	@Override
	public void liteContentMDidDetectOnlyWiFiFeed(LeapException error)
	{}

	@Override
	public void notifyDownloadSize(int downloadedAudio,
			int downloadedVideo)
	{}

	@Override
	public void notifyConciliationDetected(
			FeedEntryLiteContentMVO feedEntryLiteContentVO)
	{}

	/**
	 * Events at the start of a synchronization and for each feed are ignored; only the finish
	 * events reach the service.
	 */
	@Override
	public void liteContentMDidFeedingSynchronizationStart(int feedsNumber, int feedsToReconcile) {
	}

	@Override
	public void liteContentMDidFeedingFeedSyncStart(String feedID,
			boolean isReconcile)
	{}

	@Override
	public void liteContentMDidFeedingFeedSyncFinish(String feedID, boolean isReconcile, LeapException throwable)
	{}

	@Override
	public void liteContentMFeedingFeedsAvailableForSync(
			int availableFeedsCount)
	{}

	/**
	 * A finished synchronization triggers a full reload of the versions and a fresh save job in
	 * the service.
	 */
	@Override
	public void liteContentMDidFeedingSynchronizationFinish()
	{
		resourceModule.feedingSynchronizationFinish();
	}

	@Override
	public void notifyReceiveFeedUpdate(StatusFeed status)
	{}

	@Override
	public void notifyReconcileFinished()
	{}

	@Override
	public void notifyReconcileStarted()
	{}

	@Override
	public void feedingSynchronizationFinishedWithPendingNotification(int numberOfPendingNotifications)
	{
		resourceModule.feedingSynchronizationFinish();
	}
}
