/*
 * Holds a feed service, a feed id and a type until the executor runs it, then asks the service to
 * subscribe to that feed.
 */
package com.nordenia.stencil.lib.core.executor;

import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes the current subscriber to a feed; the type ("Table", "Document") is only logged.
 */
public class SubscribeToFeedCommand implements Command {

    private static final Logger LOG = LoggerFactory.getLogger(SubscribeToFeedCommand.class);

    private final FeedServiceSync feedService;
    private final String feedId;
    private final String type;

    public SubscribeToFeedCommand(FeedServiceSync feedService, String feedId, String type) {
        this.feedService = feedService;
        this.feedId = feedId;
        this.type = type;
    }

    @Override
    public void execute() {
        try {
            feedService.subscribeToFeed(feedId, true, 0);
        } catch (Exception e) {
            LOG.error("subscribe to " + type + " feed " + feedId + " failed", e);
        }
    }
}
