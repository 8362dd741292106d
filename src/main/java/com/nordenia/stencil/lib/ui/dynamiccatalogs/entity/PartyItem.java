/*
 * Holds one party row copied from a cursor, with getters only.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.entity;

import android.database.Cursor;

/**
 * A row of the parties table, read by column name so that any projection holding the columns
 * works.
 */
public class PartyItem {

    private String partyId;
    private String subscriberId;
    private int state;
    private String name;
    private String jsonData;

    /**
     * Reads the cursor's current row, so the cursor must already be moved to a valid row.
     * getColumnIndexOrThrow throws IllegalArgumentException when the projection lacks any of the
     * five columns.
     */
    public static PartyItem initWithCursor(Cursor cursor) {
        PartyItem item = new PartyItem();
        item.partyId = cursor.getString(cursor.getColumnIndexOrThrow("party_id"));
        item.subscriberId = cursor.getString(cursor.getColumnIndexOrThrow("subscriber_id"));
        item.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
        item.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        item.jsonData = cursor.getString(cursor.getColumnIndexOrThrow("json_data"));
        return item;
    }

    public String getPartyId() {
        return partyId;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public int getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public String getJsonData() {
        return jsonData;
    }
}
