/*
 * Persists variant attribute types in the "v_types" table, using the columns type_id, type and
 * priority. Writes go through ContentValues built from the item's public fields, and type_id keys
 * each row for update, delete and lookup. Reads map the three columns back by position into new
 * VariantAttributeType objects.
 */
package com.nordenia.stencil.lib.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.stencil.lib.ui.variants.model.VariantAttributeType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeTypesDAOImpl implements AttributeTypesDAO {

    private final static Logger LOG = LoggerFactory.getLogger(AttributeTypesDAOImpl.class);
    private final SQLiteDatabase db;

    public AttributeTypesDAOImpl (SQLiteDatabase pSQLiteDatabase) {
        db = pSQLiteDatabase;
    }

    @Override
    public void insert(VariantAttributeType variantAttributeType) {
        LOG.trace("insert");
        ContentValues values = new ContentValues();
        values.put("type_id", variantAttributeType.id);
        values.put("type", variantAttributeType.type);
        values.put("priority",variantAttributeType.priority);
        // CONFLICT_REPLACE removes a row that clashes on a unique constraint and inserts the new
        // one. If type_id is such a key, inserting an existing id overwrites that row.
        db.insertWithOnConflict("v_types", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void update(VariantAttributeType variantAttributeType) {
        LOG.trace("update");
        ContentValues values = new ContentValues();
        values.put("type_id", variantAttributeType.id);
        values.put("type", variantAttributeType.type);
        values.put("priority",variantAttributeType.priority);
        // The id is bound to the placeholder as text. When no row matches, nothing changes.
        db.update("v_types", values, "type_id=?", new String[] {String.valueOf(variantAttributeType.id)});
    }

    @Override
    public void delete(VariantAttributeType variantAttributeType) {
        LOG.trace("delete");
        db.delete("v_types", "type_id=?", new String[] {String.valueOf(variantAttributeType.id)});
    }

    @Override
    public List<VariantAttributeType> getTypesList() {
        List<VariantAttributeType> list = new ArrayList<VariantAttributeType>();
        String columns[] = new String[]{ "type_id",
                                         "type",
                                         "priority",
                                        };

        Cursor cursor =  null;
        try {
            // No selection or ordering is given, so all rows come back in whatever order SQLite
            // returns them.
            cursor = db.query("v_types", columns, null, null, null, null, null);

            while (cursor.moveToNext()) {
                VariantAttributeType variantAttributeType = new VariantAttributeType();
                // Positions 0 to 2 follow the columns array, so that array and these reads must
                // change together.
                variantAttributeType.id = cursor.getInt (0);
                variantAttributeType.type = cursor.getString (1);
                variantAttributeType.priority = cursor.getInt (2);
                list.add(variantAttributeType);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    @Override
    public VariantAttributeType getAttributeTypeById(int pId) {
        String columns[] = new String[]{ "type_id",
                "type",
                "priority",
        };
        VariantAttributeType variantAttributeType = null;
        Cursor cursor =  null;
        try {
            cursor = db.query("v_types",
                                columns,
                                "type_id=?",
                                new String[]{String.valueOf(pId) },
                                null, null, null);

            // Only the first matching row is read. When none matches, the method returns null, so
            // callers must check for it.
            if (cursor.moveToFirst()) {
                variantAttributeType = new VariantAttributeType();
                variantAttributeType.id = cursor.getInt(0);
                variantAttributeType.type = cursor.getString(1);
                variantAttributeType.priority = cursor.getInt(2);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return variantAttributeType;
    }


}
