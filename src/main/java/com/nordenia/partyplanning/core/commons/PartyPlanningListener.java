/*
 * Receives virtual-table feed callbacks and passes three of them to the PartyPlanningServiceImpl
 * given at construction: per-feed sync finish, on-demand content and feed status updates. Every
 * other callback has an empty body, so those events are ignored here.
 */
package com.nordenia.partyplanning.core.commons;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.virtualtables.api.delegates.VirtualTablesListenerDelegate;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;

public class PartyPlanningListener implements VirtualTablesListenerDelegate {

    /**
     * Set only in the constructor; the three forwarding callbacks dereference it, so passing null
     * makes them throw NullPointerException.
     */
    private PartyPlanningServiceImpl partyPlanningModule;

    public PartyPlanningListener(PartyPlanningServiceImpl partyPlanningModule) {
        this.partyPlanningModule = partyPlanningModule;
    }

    @Override
    public void virtualTablesDidFeedingSynchronizationStart(int i, int i1) {

    }

    @Override
    @Deprecated
    public void virtualTablesDidReceiveUnmanagedChange(FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feedVO) {

    }

    @Override
    @Deprecated
    public void virtualTablesDidReceiveManagedChange(FeedVO feedVO) {

    }

    @Override
    public void virtualTablesDidReceiveSnapshot(FeedVO feedVO) {

    }

    @Override
    public void virtualTablesDidFeedingSynchronizationFinish() {

    }

    @Override
    public void virtualTablesDidFeedingFeedSyncStart(final String feedId, final boolean requiresClean) {
    }

    @Override
    public void virtualTablesDidDetectedFeedSynchronizationError(LeapException e) {

    }

    @Override
    public void virtualTablesDidReceiveVTClean(String s) {

    }

    @Override
    public void virtualTablesDidReceiveChange(FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feedVO) {

    }

    /**
     * Only feedId reaches the service. The updated flag and the exception are not passed on, so
     * the service gets the same call whether or not an error was reported.
     */
    @Override
    public void virtualTablesDidFeedingFeedSyncFinish(String feedId, boolean updated, LeapException e) {
        partyPlanningModule.receiveChangeTableFinish(feedId);
    }

    @Override
    public void virtualTablesDidReceiveOnDemandContent(FeedVO feedVO) {
        // Passes the feed unchanged to the service.
        partyPlanningModule.receiveOnDemandContent(feedVO);
    }

    @Override
    public void notifyReceiveFeedUpdate(StatusFeed statusFeed) {
        // Passes the status feed unchanged to the service.
        partyPlanningModule.receiveFeedUpdate(statusFeed);
    }

    @Override
    public void virtualTablesDidDetectOnlyWiFiContent(LeapException e) {
    }

    @Override
    public void virtualTablesFeedingFeedsAvailableForSync(int i) {

    }
}
