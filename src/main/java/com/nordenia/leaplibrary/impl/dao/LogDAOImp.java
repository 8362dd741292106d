/*
 * Drops and creates the log table in the DataBaseHelper database; IF EXISTS and IF NOT EXISTS make
 * each statement harmless to repeat.
 */
package com.nordenia.leaplibrary.impl.dao;

import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

/** Table "log" of the library database. */
public class LogDAOImp implements LogDAO {

	@Override
	public void drop() {
		DataBaseHelper.getInstance().getDataBase().execSQL("DROP TABLE IF EXISTS log");
	}

	@Override
	public void create() {
		DataBaseHelper.getInstance().getDataBase().execSQL(
				"CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, level INTEGER, message TEXT)");
	}
}
