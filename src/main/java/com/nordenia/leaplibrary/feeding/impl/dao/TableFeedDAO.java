/*
 * Keeps each table feed's rows in its own SQLite table and answers queries on them. apply works
 * inside one transaction: it creates the feed's table, adds a column for each header not yet
 * listed in feedvtcolumns, then writes or deletes rows by action and collects the changes. query
 * looks up the listed types of the requested columns; only if at least one is known does it run a
 * SELECT on the feed's table, and it returns the cursor, names and types in a TableVO.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.entities.HeaderList;
import com.nordenia.leaplibrary.feeding.impl.entities.RowContentItem;
import com.nordenia.leaplibrary.feeding.impl.entities.RowContentItemList;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Vector;

/**
 * The rows of table feeds ("virtual tables"): one SQLite table per feed, feedvt_<feed id>, with
 * a rowId column and one column per header; feedvtcolumns keeps each column's feed type.
 */
public class TableFeedDAO {
	/**
	 * Lists each (feedId, column name) once, with its type; this primary key decides whether apply
	 * adds a column.
	 */
	private static final String COLUMNS = "CREATE TABLE IF NOT EXISTS feedvtcolumns (feedId TEXT, name TEXT, type TEXT, PRIMARY KEY (feedId, name))";

	static String tableName(String feedId) {
		// Double quotes are removed from the id, and the name is wrapped in quotes, so an id such
		// as a-b gives "feedvt_a-b".
		return "\"feedvt_" + feedId.replace("\"", "") + "\"";
	}

	/**
	 * Applies one entry's rows [{"RowId","Action","Values":[...]}] (action 0 insert, 1 update,
	 * 2 delete, 4 delete all) in one transaction, so queries see all of them or none, and returns
	 * them as row changes.
	 */
	public RowChangesVOList apply(String feedId, HeaderList headers, JSONArray rows) throws DataAccessException {
		// Makes sure feedvtcolumns exists before the transaction starts.
		SQLiteDatabase db = FeedDB.db(COLUMNS);
		db.beginTransaction();
		try {
			String table = tableName(feedId);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (rowId TEXT PRIMARY KEY)");
			for (HeaderList.Header h : headers) {
				ContentValues column = new ContentValues();
				column.put("feedId", feedId);
				column.put("name", h.getName());
				column.put("type", h.getType());
				// With CONFLICT_IGNORE the insert returns -1 when the (feedId, name) row already
				// exists, so ALTER TABLE runs only for new columns. A column that is already
				// listed keeps its first type, and columns are added without a declared type.
				if (db.insertWithOnConflict("feedvtcolumns", null, column, SQLiteDatabase.CONFLICT_IGNORE) != -1)
					db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + h.getName().replace("\"", "") + "\"");
			}
			RowChangesVOList changes = new RowChangesVOList();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				String rowId = row.getString("RowId");
				int action = row.getInt("Action");
				RowContentItemList items = new RowContentItemList();
				JSONArray values = row.optJSONArray("Values");
				// Rows without Values, such as deletes, give an empty item list.
				if (values != null)
					items.fromJSON(headers, values);
				// Action 4 clears the whole table, whatever rowId the row carries; that rowId is
				// still recorded in the change.
				if (action == 4) {
					db.delete(table, null, null);
				} else if (action == 2) {
					db.delete(table, "rowId=?", new String[] { rowId });
				} else {
					ContentValues v = new ContentValues();
					v.put("rowId", rowId);
					for (RowContentItem item : items)
						put(v, "\"" + item.getColumnName() + "\"", item.getValue());
					db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
				}
				changes.add(new RowChangesVO(rowId, action, items.toVO()));
			}
			// Marked successful only after all rows are applied; any JSON or SQLite error skips
			// this line, and endTransaction in finally then rolls back every change.
			db.setTransactionSuccessful();
			return changes;
		} catch (JSONException e) {
			throw new DataAccessException(e);
		} catch (RuntimeException e) {
			throw new DataAccessException(e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Date values are stored as text from IsoDate.dateToString; Integer, Float and Double stay
	 * numeric; other types, such as Long or Boolean, are stored as their toString text.
	 */
	private static void put(ContentValues v, String column, Object value) {
		if (value == null)
			v.putNull(column);
		else if (value instanceof Date)
			v.put(column, IsoDate.dateToString((Date) value, 3));
		else if (value instanceof Integer)
			v.put(column, (Integer) value);
		else if (value instanceof Float)
			v.put(column, (Float) value);
		else if (value instanceof Double)
			v.put(column, (Double) value);
		else
			v.put(column, value.toString());
	}

	/** SELECT select FROM the feed's table [WHERE where] [ORDER BY orderBy]; no rows before its first sync. */
	public TableVO query(String select, String feedId, String where, String orderBy) throws DataAccessException {
		try {
			Vector<String> names = new Vector<String>();
			// The select list is split on commas and trimmed, so "a, b" gives the names a and b.
			for (String name : select.split(","))
				names.add(name.trim());
			SQLiteDatabase db = FeedDB.db(COLUMNS);
			HashTableFeed types = new HashTableFeed();
			Cursor c = db.rawQuery("SELECT name, type FROM feedvtcolumns WHERE feedId=?", new String[] { feedId });
			try {
				// Names match case-insensitively, and each type is stored under the caller's
				// spelling; columns that were not requested get no type.
				while (c.moveToNext())
					for (String name : names)
						if (name.equalsIgnoreCase(c.getString(0)))
							types.put(name, c.getString(1));
			} finally {
				c.close();
			}
			// No known type means none of the requested columns is listed for this feed, as before
			// the first sync. An empty MatrixCursor with the requested names is returned instead
			// of querying a table that may not exist.
			if (types.isEmpty())
				return new TableVO(names, new MatrixCursor(names.toArray(new String[names.size()])), types);
			String sql = "SELECT " + select + " FROM " + tableName(feedId) + (where == null ? "" : " WHERE " + where)
					+ (orderBy == null ? "" : " ORDER BY " + orderBy);
			// The cursor is passed to TableVO still open; this method does not close it.
			return new TableVO(names, db.rawQuery(sql, null), types);
		} catch (RuntimeException e) {
			throw new DataAccessException(e);
		}
	}
}
