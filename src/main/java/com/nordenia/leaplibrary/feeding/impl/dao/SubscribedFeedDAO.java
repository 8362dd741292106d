package com.nordenia.leaplibrary.feeding.impl.dao;

import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;

public interface SubscribedFeedDAO {
	/** Null when the subscriber is not subscribed to the feed. */
	Feed find(String idFeed, String subscriberId) throws DataAccessException;
	/** The subscriber's feeds of one type ("Table", "Document"), or all with type null. */
	FeedList findAll(String subscriberId, String type) throws DataAccessException;
	void save(Feed feed, String subscriberId) throws DataAccessException;
	void remove(String idFeed, String subscriberId) throws DataAccessException;
}
