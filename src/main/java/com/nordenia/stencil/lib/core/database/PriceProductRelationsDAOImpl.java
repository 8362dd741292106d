/*
 * Maps VariantPriceProductRelation objects to rows of the v_price_relations SQLite table, with the
 * vsku column as the key for update, delete and single lookup. Writes copy the four fields into
 * ContentValues. Reads rebuild objects from the same four columns, using the positions in the
 * local columns arrays. The caller owns the database handle.
 */
package com.nordenia.stencil.lib.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.stencil.lib.ui.variants.model.VariantPriceProductRelation;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PriceProductRelationsDAOImpl implements PriceProductRelationsDAO {

    private static final Logger LOG = LoggerFactory.getLogger(AttributeValuesDAOImpl.class);

    private final SQLiteDatabase db;

    public PriceProductRelationsDAOImpl(final SQLiteDatabase aDb) {
        this.db = aDb;
    }

    @Override
    public void insert(VariantPriceProductRelation priceProductRelation) {
        LOG.trace("insert");
        ContentValues cv = new ContentValues();
        cv.put("vsku", priceProductRelation.productSKU);
        cv.put("variant_id", priceProductRelation.variantId);
        cv.put("catalogName", priceProductRelation.catalogName);
        cv.put("listName", priceProductRelation.listName);
        // With CONFLICT_REPLACE, a row that breaks a unique or primary key constraint of the table
        // replaces the existing row instead of failing.
        this.db.insertWithOnConflict("v_price_relations", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void update(VariantPriceProductRelation priceProductRelation) {
        LOG.trace("update");
        ContentValues cv = new ContentValues();
        cv.put("vsku", priceProductRelation.productSKU);
        cv.put("variant_id", priceProductRelation.variantId);
        cv.put("catalogName", priceProductRelation.catalogName);
        cv.put("listName", priceProductRelation.listName);
        // Matches on vsku. If no row has that vsku, nothing changes and no error is raised.
        db.update("v_price_relations", cv, "vsku=?", new String[] {String.valueOf(priceProductRelation.productSKU)});
    }

    @Override
    public void delete(VariantPriceProductRelation priceProductRelation) {
        // Every row with this vsku is removed, not just the first.
        db.delete("v_price_relations", "vsku=?", new String[] {String.valueOf(priceProductRelation.productSKU)});
    }

    @Override
    public List<VariantPriceProductRelation> getRelationsList() {
        List<VariantPriceProductRelation> itemsList = new ArrayList<>();
        String[] columns = new String[]{"vsku", "variant_id", "catalogName", "listName"};
        Cursor cursor = null;
        try {
            // No selection or ordering is given, so all rows come back in whatever order SQLite
            // returns them.
            cursor = db.query("v_price_relations", columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                VariantPriceProductRelation relation = new VariantPriceProductRelation();
                relation.productSKU = cursor.getString(0);
                relation.variantId = cursor.getString(1);
                relation.catalogName = cursor.getString(2);
                relation.listName = cursor.getString(3);
                itemsList.add(relation);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return itemsList;
    }

    @Override
    public VariantPriceProductRelation getRelationsByVSKU(String vSku) {
        String[] columns = new String[]{"vsku", "variant_id", "catalogName", "listName"};
        VariantPriceProductRelation relatedInfo = null;
        Cursor cursor = null;
        try {
            // Only the first matching row is read, and any further rows with the same vsku are
            // ignored.
            cursor = db.query("v_price_relations", columns, "vsku=?", new String[]{vSku}, null, null, null);
            if (cursor.moveToFirst()) {
                relatedInfo = new VariantPriceProductRelation();
                relatedInfo.productSKU = cursor.getString(0);
                relatedInfo.variantId = cursor.getString(1);
                relatedInfo.catalogName = cursor.getString(2);
                relatedInfo.listName = cursor.getString(3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return relatedInfo;
    }
}
