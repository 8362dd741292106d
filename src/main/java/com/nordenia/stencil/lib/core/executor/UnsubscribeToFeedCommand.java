/*
 * Holds a feed service, a feed id and a type until the executor runs it, then cancels the
 * subscription to that feed.
 */
package com.nordenia.stencil.lib.core.executor;

import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cancels the subscription of the current subscriber to a feed.
 */
public class UnsubscribeToFeedCommand implements Command {

    private static final Logger LOG = LoggerFactory.getLogger(UnsubscribeToFeedCommand.class);

    private final FeedServiceSync feedService;
    private final String feedId;
    private final String type;

    public UnsubscribeToFeedCommand(FeedServiceSync feedService, String feedId, String type) {
        this.feedService = feedService;
        this.feedId = feedId;
        this.type = type;
    }

    @Override
    public void execute() {
        try {
            feedService.cancelSubscription(feedId, 0);
        } catch (Exception e) {
            LOG.error("unsubscribe from " + type + " feed " + feedId + " failed", e);
        }
    }
}
