/*
 * Keeps one sync-state row per feed in feedstatus, keyed by idFeed. find maps a row into a
 * StatusFeed, save inserts or replaces it, and removeAll empties the table.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;

public class StatusFeedDAOImpl implements StatusFeedDAO {

	public void createTable() {
		FeedDB.db(FeedDB.STATUS);
	}

	@Override
	public StatusFeed find(String idFeed) throws DataAccessException {
		try {
			Cursor c = FeedDB.db(FeedDB.STATUS).rawQuery(
					"SELECT idFeed, name, sequenceNumber, conciliate, optimized FROM feedstatus WHERE idFeed=?", new String[] { idFeed });
			try {
				// An empty result means the feed has no stored state, and the method returns null.
				if (!c.moveToFirst())
					return null;
				StatusFeed s = new StatusFeed();
				s.idFeed = c.getString(0);
				s.name = c.getString(1);
				s.sequenceNumber = c.getString(2);
				// Integer flags become booleans: any nonzero value is true.
				s.conciliate = c.getInt(3) != 0;
				s.optimized = c.getInt(4) != 0;
				return s;
			} finally {
				c.close();
			}
		} catch (RuntimeException e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public void save(StatusFeed s) throws DataAccessException {
		try {
			ContentValues v = new ContentValues();
			v.put("idFeed", s.idFeed);
			v.put("name", s.name);
			v.put("sequenceNumber", s.sequenceNumber);
			v.put("conciliate", s.conciliate ? 1 : 0);
			v.put("optimized", s.optimized ? 1 : 0);
			// CONFLICT_REPLACE on idFeed makes a save overwrite the feed's earlier sequence number
			// and flags.
			FeedDB.db(FeedDB.STATUS).insertWithOnConflict("feedstatus", null, v, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (RuntimeException e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public void removeAll() throws DataAccessException {
		try {
			// A null where clause deletes every row of feedstatus.
			FeedDB.db(FeedDB.STATUS).delete("feedstatus", null, null);
		} catch (RuntimeException e) {
			throw new DataAccessException(e);
		}
	}
}
