/*
 * Implements the settings key/value store on an SQLite database that the caller hands in and goes
 * on owning; this class never opens or closes it. Every operation matches rows on the key column
 * through a bound argument, and reads fall back to empty strings.
 */
package com.nordenia.stencil.lib.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SettingsDAOImp implements SettingsDAO {

    private static final String TABLE = "settings";

    private final SQLiteDatabase db;

    public SettingsDAOImp(SQLiteDatabase pDb) {
        db = pDb;
    }

    @Override
    public String getValue(String key) {
        // Index 1 is the value column, so a missing row and a row whose value is NULL both give
        // "".
        return getValues(key)[1];
    }

    @Override
    public String[] getValues(String key) {
        String[] values = new String[] {"", ""};
        Cursor cursor = db.query(TABLE, new String[] {"key", "value"}, "key=?", new String[] {key}, null, null, null);
        try {
            // Only the first matching row is read, so any other rows with the same key are
            // ignored.
            if (cursor.moveToFirst()) {
                values[0] = cursor.getString(0);
                values[1] = cursor.isNull(1) ? "" : cursor.getString(1);
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    @Override
    public void insert(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // The key is not looked up first, so whether a second row with the same key can be stored
        // depends on the table's own constraints.
        db.insert(TABLE, null, values);
    }

    @Override
    public void update(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        db.update(TABLE, values, "key=?", new String[] {key});
    }

    @Override
    public void delete(String key) {
        db.delete(TABLE, "key=?", new String[] {key});
    }
}
