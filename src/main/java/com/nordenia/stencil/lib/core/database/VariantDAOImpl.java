/*
 * Stores and removes a Variant's attribute links in the v_variant_value table, using the
 * SQLiteDatabase passed in at construction. Each attribute becomes one row carrying the variant's
 * product SKU, its own SKU, its image name, its id and the attribute id. A variant with three
 * attributes therefore yields three rows, and one with no attributes writes or deletes nothing.
 */
package com.nordenia.stencil.lib.core.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.stencil.lib.ui.variants.model.Attribute;
import com.nordenia.stencil.lib.ui.variants.model.Variant;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariantDAOImpl implements VariantDAO {

    private static final Logger LOG = LoggerFactory.getLogger(VariantDAOImpl.class);
    private final SQLiteDatabase db;

    public VariantDAOImpl(SQLiteDatabase db){
        this.db = db;
    }
    @Override
    public void insert(Variant variant) {
        LOG.trace("insert");
        for(Attribute attribute: variant.attributes){
            ContentValues values = new ContentValues();
            values.put("sku", variant.productSKU);
            values.put("vsku", variant.sKU);
            values.put("image_name", variant.imageName);
            values.put("variant_id", variant.id);
            values.put("value_id", attribute.attributeId);
            // CONFLICT_REPLACE means that a row clashing with an existing one on a unique
            // constraint replaces it instead of making the insert fail.
            db.insertWithOnConflict("v_variant_value", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    @Override
    public void delete(Variant variant) {
        for(Attribute attribute: variant.attributes){
            // Rows are matched on all four key columns, so image_name plays no part in deletion
            // and only the rows for this variant's current attributes are removed.
            String whereClause = "sku" + " =?"
                    + " AND " + "vsku" + " =?"
                    + " AND " + "variant_id" + " =?"
                    + " AND " + "value_id" + " =?";
            String whereArgs[] = {
                    variant.productSKU,
                    variant.sKU,
                    variant.id,
                    String.valueOf(attribute.attributeId)};

            db.delete("v_variant_value", whereClause, whereArgs);
        }

    }

    @Override
    public List<Variant> getVariantsList() {
        return null;
    }
}
