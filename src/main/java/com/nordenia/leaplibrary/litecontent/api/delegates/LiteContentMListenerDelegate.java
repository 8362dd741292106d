package com.nordenia.leaplibrary.litecontent.api.delegates;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.AssetInfoVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.Downloader;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;

/** What happens to document feeds: synchronization, received assets and their downloads. */
public interface LiteContentMListenerDelegate {
	/** An asset was created, changed or deleted (after its file was downloaded and checked). */
	void liteContentMDidReceiveChange(FeedEntryLiteContentMVO feedEntry);
	/** progress 0..1; 1 is sent once the file passed its MD5 check. speed in KiB since the last report. */
	void liteContentMDidReceiveDownloadProgress(float downloadProgress, int speed, AssetContentVO assetContentVO, FeedVO feedVO);
	void liteContentMDidDetectDownloadError(LeapException leapException, AssetContentVO assetContentVO, FeedVO feedVO);
	void liteContentMDidCancelDownload(AssetContentVO assetContentVO, FeedVO feedVO);
	/** An on-demand feed has content waiting to be accepted (downloadOnDemandFeed). */
	void liteContentMDidReceiveOnDemandContent(FeedVO feedVO);
	void liteContentMDidDetectOnlyWiFiContent(LeapException leapException);
	void liteContentMDidDetectClearanceChanges();
	void liteContentMDidDetectClearanceChanges(String feedId, String subscriberId, ClearanceLevelVOList clearanceLevelVOList);
	/** During a reconciliation: whether a missing file should be downloaded again. */
	boolean confirmConciliationDownload(AssetContentVO assetContentVO, FeedVO feedVO);
	@Deprecated
	void liteContentMDidReceiveUnmanagedChange(FeedEntryLiteContentMVO feedEntry, FeedVO feedVO);
	@Deprecated
	void liteContentMDidReceiveManagedChange(FeedVO feedVO);
	@Deprecated
	void liteContentMDidReceiveOnDemandContent(String feedId);
	boolean doConfirmToDownload(AssetInfoVO assetInfoVO, FeedVO feedVO);
	@Deprecated
	void liteContentMDidDetectedDownloadError(LeapException leapException);
	@Deprecated
	void liteContentMDidDetectedDownloadError(LeapException leapException, AssetInfoVO assetInfoVO, FeedVO feedVO);
	@Deprecated
	void liteContentMDidCancelDownload(AssetInfoVO assetInfoVO, FeedVO feedVO);
	void liteContentMDidDetectedFeedSynchronizationError(LeapException leapException);
	@Deprecated
	void didDownloadStartWithToken(String token);
	@Deprecated
	void didDownloadProgress(Downloader downloadWrapper, String token);
	@Deprecated
	void didDownloadEndWithToken(String token, String filePath);
	@Deprecated
	void didDownloadErrorWithToken(String token, LeapError error);
	void liteContentMDidDetectOnlyWiFiFeed(LeapException exception);
	void notifyDownloadSize(int count, int size);
	void liteContentMDidFeedingFeedSyncFinish(String feedId, boolean result, LeapException exception);
	void liteContentMDidFeedingFeedSyncStart(String feedId, boolean aFeedSyncStartResult);
	void liteContentMDidFeedingSynchronizationFinish();
	/** A synchronization pass starts over size feeds, active of them to reconcile. */
	void liteContentMDidFeedingSynchronizationStart(int size, int active);
	void liteContentMFeedingFeedsAvailableForSync(int activeFeeds);
	void notifyConciliationDetected(FeedEntryLiteContentMVO feedEntryLiteContentMVO);
	/** A feed's sync state changed (new sequence number). */
	void notifyReceiveFeedUpdate(StatusFeed feedUpdated);
	void feedingSynchronizationFinishedWithPendingNotification(int pendingNotifications);
	void notifyReconcileFinished();
	void notifyReconcileStarted();
}
