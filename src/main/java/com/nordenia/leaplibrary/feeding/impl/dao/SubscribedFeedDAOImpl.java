/*
 * Stores each subscriber's subscribed feeds in feedsubscribed, keyed by (idFeed, subscriberId).
 * Both finders run the same SELECT and append extra AND conditions, and the shared query method
 * maps each row into a Feed. The sequence number comes from a join with feedstatus, so the two
 * DAOs share that table. save inserts or replaces a row, and remove deletes one.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;

/** Feeds each subscriber is subscribed to, with their sequence number from feedstatus. */
public class SubscribedFeedDAOImpl implements SubscribedFeedDAO {
	/**
	 * The LEFT JOIN keeps feeds that have no feedstatus row; for those, t.sequenceNumber is NULL.
	 * Because the statement ends in "WHERE s.subscriberId=?", the first argument is always the
	 * subscriber, and extra conditions must start with AND.
	 */
	private static final String SELECT = "SELECT s.idFeed, s.name, s.type, s.isManaged, s.onDemand, s.download, s.onlyWifi, s.optimized, t.sequenceNumber "
			+ "FROM feedsubscribed s LEFT JOIN feedstatus t ON t.idFeed = s.idFeed WHERE s.subscriberId=?";

	@Override
	public Feed find(String idFeed, String subscriberId) throws DataAccessException {
		// The arguments follow the placeholder order: subscriberId first, then idFeed.
		FeedList list = query(SELECT + " AND s.idFeed=?", new String[] { subscriberId, idFeed });
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public FeedList findAll(String subscriberId, String type) throws DataAccessException {
		// A null type skips the type filter, so all of the subscriber's feeds are returned.
		if (type == null)
			return query(SELECT, new String[] { subscriberId });
		return query(SELECT + " AND s.type=?", new String[] { subscriberId, type });
	}

	private FeedList query(String sql, String[] args) throws DataAccessException {
		try {
			// The join reads feedstatus, so that table is created first; on a fresh database the
			// query would otherwise fail because the table is missing.
			FeedDB.db(FeedDB.STATUS);
			Cursor c = FeedDB.db(FeedDB.SUBSCRIBED).rawQuery(sql, args);
			FeedList list = new FeedList();
			try {
				while (c.moveToNext()) {
					Feed f = new Feed();
					f.idFeed = c.getString(0);
					f.name = c.getString(1);
					f.type = c.getString(2);
					f.isManaged = c.getInt(3) != 0;
					f.onDemand = c.getInt(4) != 0;
					f.download = c.getInt(5) != 0;
					f.onlyWifi = c.getInt(6) != 0;
					f.optimized = c.getInt(7) != 0;
					// A missing status row becomes "-1", the same value a feed has before its
					// first sync.
					f.sequenceNumber = c.isNull(8) ? "-1" : c.getString(8);
					list.add(f);
				}
			} finally {
				c.close();
			}
			return list;
		} catch (RuntimeException e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public void save(Feed f, String subscriberId) throws DataAccessException {
		try {
			ContentValues v = new ContentValues();
			v.put("idFeed", f.idFeed);
			v.put("subscriberId", subscriberId);
			v.put("name", f.name);
			v.put("type", f.type);
			v.put("isManaged", f.isManaged ? 1 : 0);
			v.put("onDemand", f.onDemand ? 1 : 0);
			v.put("download", f.download ? 1 : 0);
			v.put("onlyWifi", f.onlyWifi ? 1 : 0);
			v.put("optimized", f.optimized ? 1 : 0);
			// Replacing on (idFeed, subscriberId) overwrites every flag of an existing
			// subscription.
			FeedDB.db(FeedDB.SUBSCRIBED).insertWithOnConflict("feedsubscribed", null, v, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (RuntimeException e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public void remove(String idFeed, String subscriberId) throws DataAccessException {
		try {
			// Deletes only this subscriber's row; the feed's feedstatus row and other subscribers'
			// rows stay.
			FeedDB.db(FeedDB.SUBSCRIBED).delete("feedsubscribed", "idFeed=? AND subscriberId=?", new String[] { idFeed, subscriberId });
		} catch (RuntimeException e) {
			throw new DataAccessException(e);
		}
	}
}
