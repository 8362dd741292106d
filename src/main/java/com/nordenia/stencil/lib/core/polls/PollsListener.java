/*
 * Adapter for the library's LiteContentM delegate interface that passes two kinds of event to the
 * PollsServiceImpl supplied at construction: changed feed entries and on-demand content for a
 * feed. Forwarded arguments are handed over unchanged, with no logic between the library and the
 * service. Both confirmation callbacks answer false, and every other callback, deprecated or not,
 * is empty, including feed status updates. The service reference set in the constructor is the
 * only state.
 */
package com.nordenia.stencil.lib.core.polls;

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
 * Forwards the library callbacks that PollsServiceImpl handles; the others are empty.
 */
public class PollsListener implements LiteContentMListenerDelegate{

	/**
	 * Receiver of the two forwarded callbacks; it is assigned once and never replaced or
	 * null-checked.
	 */
	private PollsServiceImpl pollsModule;
	public PollsListener (PollsServiceImpl pModule){
		this.pollsModule = pModule;
	}
	
	@Override
	public void liteContentMDidReceiveChange(FeedEntryLiteContentMVO feedEntry) {
		// Each changed feed entry goes straight to the service without inspection.
		this.pollsModule.receiveChange(feedEntry);
	}
	@Override
	public void liteContentMDidReceiveDownloadProgress(float downloadProgress, int speed, AssetContentVO pAssetContentVO, FeedVO pFeedVO) {
	}
	@Override
	public void liteContentMDidDetectDownloadError(LeapException leapException, AssetContentVO assetContentVO, FeedVO feedVO) {
	}
	@Override
	public void liteContentMDidCancelDownload(AssetContentVO assetContentVO, FeedVO feedVO) {
	}
	@Override
	public void liteContentMDidReceiveOnDemandContent(FeedVO pFeedVO) {
		// Only this FeedVO overload forwards; the deprecated String overload does nothing.
		this.pollsModule.receiveOnDemandContent (pFeedVO);
	}
	@Override
	public void liteContentMDidDetectOnlyWiFiContent(LeapException leapException) {
	}
	@Override
	public void liteContentMDidDetectClearanceChanges() {
	}
	@Override
	public void liteContentMDidDetectClearanceChanges(String feedId, String subscriberId, ClearanceLevelVOList clearanceLevelVOList) {
	}
	@Override
	public boolean confirmConciliationDownload(AssetContentVO assetContentVO, FeedVO feedVO) {
		// Returns false for every conciliation download request, regardless of asset or feed.
		return false;
	}
	
	@Deprecated
	@Override
	public void liteContentMDidReceiveUnmanagedChange(FeedEntryLiteContentMVO feedEntry, FeedVO feedVO){
	}
	@Deprecated
	@Override
	public void liteContentMDidReceiveManagedChange(FeedVO feedVO) {
	}
	@Override
	@Deprecated
	public void liteContentMDidReceiveOnDemandContent(String feedId) {
	}
	@Override
	public boolean doConfirmToDownload(AssetInfoVO assetInfoVO, FeedVO feedVO) {
		// Likewise answers false for every asset and feed.
		return false;
	}
	@Override
	@Deprecated
	public void liteContentMDidDetectedDownloadError(LeapException leapException) {
	}
	@Override
	@Deprecated
	public void liteContentMDidDetectedDownloadError(LeapException leapException,
			AssetInfoVO assetInfoVO, FeedVO feedVO) {
	}
	@Override
	@Deprecated
	public void liteContentMDidCancelDownload(AssetInfoVO assetInfoVO, FeedVO feedVO) {
	}
	
	@Override
	public void liteContentMDidDetectedFeedSynchronizationError(
			LeapException leapException) {
	}
	
	@Override
	@Deprecated
	public void didDownloadStartWithToken(String token) {
	}
	
	@Override
	@Deprecated
	public void didDownloadProgress(Downloader downloadWrapper, String token) {
	}
	@Override
	@Deprecated
	public void didDownloadEndWithToken(String token, String filePath) {
	}
	@Override
	@Deprecated
	public void didDownloadErrorWithToken(String token, LeapError error) {
	}
	@Override
	public void liteContentMDidDetectOnlyWiFiFeed(LeapException exception) {
	}
	
	@Override
	public void notifyDownloadSize(int count, int size) {
	}
	
	@Override
	public void liteContentMDidFeedingFeedSyncFinish(
			String feedId, boolean result, LeapException exception) {
	}
	
	@Override
	public void liteContentMDidFeedingFeedSyncStart(String feedId, boolean aFeedSyncStartResult) {
	}
	@Override
	public void liteContentMDidFeedingSynchronizationFinish() {
	}
	
	@Override
	public void liteContentMDidFeedingSynchronizationStart(int size, int active) {
	}
	
	@Override
	public void liteContentMFeedingFeedsAvailableForSync(int activeFeeds) {
	}
	
	@Override
	public void notifyConciliationDetected(FeedEntryLiteContentMVO feedEntryLiteContentMVO) {
	}
	/**
	 * Feed status updates are not passed to the polls service; the event is dropped here.
	 */
	@Override
	public void notifyReceiveFeedUpdate(StatusFeed feedUpdated) {
	}
	
	@Override
	public void feedingSynchronizationFinishedWithPendingNotification(final int pendingNotifications) {
	}
	@Override
	public void notifyReconcileFinished() {
	}
	@Override
	public void notifyReconcileStarted() {
	}
}
