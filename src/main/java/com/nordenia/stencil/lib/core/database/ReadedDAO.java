package com.nordenia.stencil.lib.core.database;

/**
 * Tracks read state per subscriber and entity, in the table given by a ReadTableInfo.
 */
public interface ReadedDAO {

	//============================================================================
	// Mutators
	//============================================================================
	/**
	 * Mark the given entity as 'read' in our database
	 *
	 * @param table the table to operate on
	 * @param entityId   the entity GUID
	 */
	long markAsReaded(ReadTableInfo table, String entityId, String actualSubscriberId);

	//============================================================================
	// Accessors
	//============================================================================
	boolean isReaded(ReadTableInfo table, String entityId, String actualsubscriberId);
	
	/**
	 * Number of read marks stored for this subscriber in the given table.
	 */
	int countReadedEntities(ReadTableInfo table, String asubscriberId);
	
	//============================================================================
	// Mutators
	//============================================================================
	void removeEntity(ReadTableInfo table, String entityId);
	
	/**
	 * Removes every read mark this subscriber has in the given table.
	 */
	void deleteByPoissonPill(ReadTableInfo table, String asubscriberId);
	
}
