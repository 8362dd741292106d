/*
 * Turns one row of feed items into ContentValues: a Builder records, for each source column name,
 * a target column and a Type, and create() passes those maps to the filler. Its convert method
 * puts the row id first and then each mapped item, with a Java type chosen by that item's Type.
 * Items whose column was never mapped are skipped.
 */
package com.nordenia.stencil.lib.core.utils;

import android.content.ContentValues;

import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVOList;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the columns of a virtual-table row onto database columns.
 */
public class VTFiller {

    public enum Type { VTString, VTInteger, VTFloat, VTTimeISO }

    private final String rowIdColumn;
    /**
     * Shared with the builder rather than copied, so map calls made after create() also change
     * this filler.
     */
    private final Map<String, String> columns;
    private final Map<String, Type> types;

    private VTFiller(Builder builder) {
        rowIdColumn = builder.rowIdColumn;
        columns = builder.columns;
        types = builder.types;
    }

    public ContentValues convert(String rowId, RowContentItemVOList items) {
        ContentValues values = new ContentValues();
        // A mapped item that targets this same column, or a second item for any target column,
        // overwrites the earlier value because ContentValues keeps the last put; an empty list
        // yields only the row id.
        values.put(rowIdColumn, rowId);
        for (RowContentItemVO item : items) {
            String column = columns.get(item.getColumnName());
            if (column == null) continue;
            Object value = item.getValue();
            if (value == null) {
                values.putNull(column);
                continue;
            }
            switch (types.get(item.getColumnName())) {
                case VTInteger:
                    // Numbers are narrowed with intValue, so 3.7 becomes 3; other values are
                    // parsed from their text, and text such as "abc" throws NumberFormatException
                    // out of convert.
                    values.put(column, value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString()));
                    break;
                case VTFloat:
                    values.put(column, value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString()));
                    break;
                case VTTimeISO:
                    if (value instanceof Date) {
                        values.put(column, ((Date) value).getTime());
                    } else {
                        values.put(column, value.toString());
                    }
                    break;
                default:
                    values.put(column, value.toString());
            }
        }
        return values;
    }

    public static class Builder {

        private final String rowIdColumn;
        private final Map<String, String> columns = new HashMap<>();
        private final Map<String, Type> types = new HashMap<>();

        public Builder(String rowIdColumn) {
            this.rowIdColumn = rowIdColumn;
        }

        public Builder map(String vtColumn, String dbColumn, Type type) {
            columns.put(vtColumn, dbColumn);
            types.put(vtColumn, type);
            return this;
        }

        public VTFiller create() {
            return new VTFiller(this);
        }
    }
}
