/*
 * Stores and reads variant attribute values in the SQLite table v_values, one row per type id and
 * value id pair. insert and update flatten a VariantAttributeValue into ContentValues and turn its
 * metaData list into a JSON string with Gson. getAttributeValuesByTypeId reverses this, parsing
 * the metadata column back into a list of MetaDataValue. getValuesList runs the same query with no
 * filter. The caller supplies the database handle, and this class never opens or closes it.
 */
package com.nordenia.stencil.lib.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordenia.stencil.lib.ui.variants.model.VariantAttributeValue;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeValuesDAOImpl implements AttributeValuesDAO {

    private static final Logger LOG = LoggerFactory.getLogger(AttributeValuesDAOImpl.class);

    private final SQLiteDatabase db;

    /**
     * Gson keeps no per-call state, so this one instance is reused for every write and read.
     */
    private final Gson gson;

    public AttributeValuesDAOImpl(final SQLiteDatabase aDb) {
        this.db = aDb;
        this.gson = new Gson();
    }

    @Override
    public void insert(final VariantAttributeValue attributeValue) {
        LOG.trace("insert");
        String metaDataString = this.gson.toJson(attributeValue.metaData);
        ContentValues cv = new ContentValues();
        cv.put("type_id", attributeValue.typeId);
        cv.put("value_id", attributeValue.id);
        cv.put("variant_value", attributeValue.value);
        cv.put("priority", attributeValue.priority);
        cv.put("image_name", attributeValue.imageName);
        cv.put("metadata", metaDataString);
        // CONFLICT_REPLACE makes this an upsert: if the new row breaks a unique or primary key
        // constraint of v_values, the old row is deleted and this one is written in its place. A
        // null metaData is stored as the JSON text null.
        this.db.insertWithOnConflict("v_values", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void update(VariantAttributeValue attributeValue) {
        LOG.trace("update");
        String metaDataString = this.gson.toJson(attributeValue.metaData);
        ContentValues cv = new ContentValues();
        cv.put("type_id", attributeValue.typeId);
        cv.put("value_id", attributeValue.id);
        cv.put("variant_value", attributeValue.value);
        cv.put("priority", attributeValue.priority);
        cv.put("image_name", attributeValue.imageName);
        cv.put("metadata", metaDataString);
        // Rows are matched on type_id and value_id, both bound as strings. If no row matches,
        // nothing is written and no error is raised.
        db.update("v_values", cv, "type_id=? AND value_id=?", new String[] {String.valueOf(attributeValue.typeId), String.valueOf(attributeValue.id)});
    }

    @Override
    public void delete(VariantAttributeValue attributeValue) {
        LOG.trace("delete");
        db.delete("v_values", "type_id=? AND value_id=?", new String[]{String.valueOf(attributeValue.typeId), String.valueOf(attributeValue.id)});
    }

    @Override
    public List<VariantAttributeValue> getValuesList() {
        return getAttributeValuesByTypeId(-1);
    }

    @Override
    public List<VariantAttributeValue> getAttributeValuesByTypeId(int typeId) {
        List<VariantAttributeValue> itemsList = new ArrayList<>();
        String[] columns = new String[]{"type_id", "value_id", "variant_value", "image_name", "priority", "metadata"};
        String selection = null;
        String[] selectionArgs = null;
        // a negative type id selects all values
        if (typeId >= 0) {
            selection = "type_id=?";
            selectionArgs = new String[]{String.valueOf(typeId)};
        }
        Cursor cursor = null;
        try {
            // The getters below use positions from the columns array, not the insert order, so
            // image_name is index 3 and priority is index 4.
            cursor = db.query("v_values", columns, selection, selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                Type type = new TypeToken<ArrayList<VariantAttributeValue.MetaDataValue>>() {}.getType();
                // The stored text is parsed into a typed list. The text null, which insert writes
                // for a null list, gives back a null metaData.
                List<VariantAttributeValue.MetaDataValue> metaDataValueList = gson.fromJson(cursor.getString(5), type);
                VariantAttributeValue value = new VariantAttributeValue();
                value.typeId = cursor.getInt(0);
                value.id = cursor.getInt(1);
                value.value = cursor.getString(2);
                value.imageName = cursor.getString(3);
                value.priority = cursor.getInt(4);
                value.metaData = metaDataValueList;
                itemsList.add(value);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return itemsList;
    }

}
