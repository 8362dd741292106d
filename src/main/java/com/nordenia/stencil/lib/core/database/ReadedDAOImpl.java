/*
 * Records and queries which entities a subscriber has read, using one of the tables described by
 * ReadTableInfo. Table and column names come from the enum and are concatenated into SQL, while
 * entity and subscriber ids are passed as bound arguments. markAsReaded adds a row and isReaded
 * and countReadedEntities test and count rows. removeEntity clears one entity for every
 * subscriber, and deleteByPoissonPill clears all of one subscriber's rows.
 */
package com.nordenia.stencil.lib.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadedDAOImpl implements ReadedDAO {

	//============================================================================
	// Constants
	//============================================================================
	private static final Logger	LOG	            = LoggerFactory.getLogger(ReadedDAOImpl.class);

	//============================================================================
    // Construction assembly injection
    //============================================================================
	private SQLiteDatabase db;
	
	//============================================================================
    // Construction
    //============================================================================
	public ReadedDAOImpl(final SQLiteDatabase aDb) {
		this.db = aDb;
	}
	
	//============================================================================
	// Mutator Methods
	//============================================================================
	@Override
	public long markAsReaded(ReadTableInfo table, String entityId, String subscriberId) {
		LOG.trace("markAsReaded");
		
		ContentValues	cv = new ContentValues();
		cv.put(table.getEntityIdAttribute(), entityId);
		cv.put(table.getSubscriberIdAttribute(), subscriberId);
		
		// SQLiteDatabase.insert returns the new row id, or -1 on failure. Existing rows are not
		// checked first, so repeated calls can add several rows for one pair unless a table
		// constraint rejects them.
		return this.db.insert(table.getTableName(), null, cv);
	}
	
	//============================================================================
	// Accessor Methods
	//============================================================================
	@Override
	public boolean isReaded(ReadTableInfo table, String entityId, String subscriberId) {
		LOG.trace("isReaded");
		boolean	result = false;
		
		String stmt = "SELECT 1 FROM " + table.getTableName() + " WHERE "+ table.getEntityIdAttribute() + " = ? AND " + table.getSubscriberIdAttribute() + " = ?";
		Cursor	cursor = null;
		
		try {
			cursor = this.db.rawQuery(stmt, new String[] {
					entityId,
					subscriberId
			});
			
			// Any matching row is enough, since moveToFirst is false only for an empty result.
			result = cursor.moveToFirst();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	@Override
	public int countReadedEntities(ReadTableInfo table, String subscriberId) {
		LOG.trace("countReadedEntities");
		
		String stmt = "SELECT COUNT(*) FROM " + table.getTableName() + " WHERE " + table.getSubscriberIdAttribute() + " = ?";
		Cursor	cursor = null;
		int	result;
		
		try {
			cursor = this.db.rawQuery(stmt, new String[] {
					subscriberId
			});
			
			// COUNT(*) always yields exactly one row, so moveToFirst succeeds and the result is 0
			// when nothing matches.
			cursor.moveToFirst();
			result = cursor.getInt(0);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}
	
	//============================================================================
	// Mutator Methods
	//============================================================================
	@Override
	public void removeEntity(ReadTableInfo table, String entityId) {
		LOG.trace("removeEntity");
		
		String WHERE = table.getEntityIdAttribute() + "=?";
		
		// Only the entity id is matched, so the read mark is removed for all subscribers.
		this.db.delete(table.getTableName(), WHERE, new String[] {
				entityId
		});
	}
	
	@Override
	public void deleteByPoissonPill(ReadTableInfo table, String subscriberId) {
		LOG.trace("deleteByPoissonPill");
		
		String WHERE = table.getSubscriberIdAttribute() + "=?";
		
		int total = this.db.delete(table.getTableName(), WHERE, new String[] {
				subscriberId
		});
		
		// The recount runs after the delete, so it shows what is left for this subscriber,
		// normally 0. Both numbers are printed to standard output.
		int readed = countReadedEntities(table, subscriberId);

		System.out.println(">>> deleteByPoissonPill " + table.getTableName() + " " + total + " " + readed);
	}
	
}
