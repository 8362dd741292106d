/*
 * Callback contract for table-feed events, registered through VirtualTablesServiceImpl, which
 * passes the listener on to FeedServiceSync. It covers the start and end of a whole
 * synchronization and of each feed's sync, snapshots, on-demand content, row changes, table
 * cleaning, feed status updates, synchronization errors and the only-Wi-Fi content case.
 */
package com.nordenia.leaplibrary.virtualtables.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;

/** What happens to table feeds: synchronization and the row changes applied. */
public interface VirtualTablesListenerDelegate {
	/**
	 * Deprecated; takes the same entry and feed pair as virtualTablesDidReceiveChange.
	 */
	@Deprecated
	void virtualTablesDidReceiveUnmanagedChange(FeedEntryVTablesVO feedEntry, FeedVO feedVO);
	/**
	 * Deprecated; carries only the feed, without the entry.
	 */
	@Deprecated
	void virtualTablesDidReceiveManagedChange(FeedVO feedVO);
	void virtualTablesDidReceiveSnapshot(FeedVO feedVO);
	void virtualTablesDidDetectedFeedSynchronizationError(LeapException leapException);
	void virtualTablesDidDetectOnlyWiFiContent(LeapException leapException);
	void virtualTablesDidReceiveVTClean(String feedId);
	/** Rows of the feed's table were inserted, updated or deleted; queryTable already sees them. */
	void virtualTablesDidReceiveChange(FeedEntryVTablesVO feedEntry, FeedVO feedVO);
	void virtualTablesDidFeedingFeedSyncFinish(String feedId, boolean aResult, LeapException aLeapException);
	void virtualTablesDidFeedingFeedSyncStart(String feedId, boolean aFeedSyncStartResult);
	void virtualTablesDidFeedingSynchronizationFinish();
	void virtualTablesDidFeedingSynchronizationStart(int aSynchronizationSize, int aActiveFeeds);
	void virtualTablesDidReceiveOnDemandContent(FeedVO feedVO);
	void virtualTablesFeedingFeedsAvailableForSync(int aActiveFeeds);
	void notifyReceiveFeedUpdate(StatusFeed feedUpdated);
}
