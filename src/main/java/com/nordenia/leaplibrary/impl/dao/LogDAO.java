/*
 * Declares two table-maintenance operations, drop and create, which LogDAOImp runs against the log
 * table.
 */
package com.nordenia.leaplibrary.impl.dao;

public interface LogDAO {
	void drop();
	void create();
}
