package com.nordenia.stencil.lib.core.database;

/**
 * Key/value rows of the "settings" table.
 */
public interface SettingsDAO {

    /**
     * The value stored under the key, or "" when there is none.
     */
    String getValue(String key);

    /**
     * {key, value} of the row, or {"", ""} when there is none.
     */
    String[] getValues(String key);

    void insert(String key, String value);

    void update(String key, String value);

    void delete(String key);
}
