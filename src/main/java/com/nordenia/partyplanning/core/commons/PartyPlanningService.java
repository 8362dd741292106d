/*
 * Declares the party-planning service contract: querying and operating on parties, subscription
 * and sync processing, and observer registration, either keyed by an int event type or for feeds.
 */
package com.nordenia.partyplanning.core.commons;

import com.nordenia.partyplanning.core.entity.PartyEntity;

import java.util.List;
import java.util.Observer;

public interface PartyPlanningService {
    /**
     * Interface fields are implicitly public static final, so this is a compile-time constant
     * shared by every implementation.
     */
    final int PARTY_NOTIFY = 3;

    void operationParties(int id);

    List<PartyEntity> getParties(String query, String[] projection);

    void proccessSubscription();

    void unregisterFeedsObserver(Observer observer);

    void registerFeedsObserver(Observer observer);

    void notifyChangeData(int eventType);

    void registerObserver(int eventType, Observer observer);

    void unregisterObserver(int eventType, Observer observer);

    void setListener(PartyPlanningServiceImpl.NotifyCompleteSync notifyCompleteSync);

    void ppSyncProccess();
}
