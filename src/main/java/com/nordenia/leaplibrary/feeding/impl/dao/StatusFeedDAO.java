package com.nordenia.leaplibrary.feeding.impl.dao;

import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;

public interface StatusFeedDAO {
	/** Null when the feed was never synchronized. */
	StatusFeed find(String idFeed) throws DataAccessException;
	void save(StatusFeed statusFeed) throws DataAccessException;
	/** Forgets every feed's sync state, so the next sync starts over. */
	void removeAll() throws DataAccessException;
}
