/*
 * Gives row-by-row typed access to an Android Cursor. It uses a list of column names in cursor
 * column order and a HashTableFeed that maps each name to a type tag. Callers move the cursor with
 * next() before reading, since a cursor starts before the first row, then read cells with getValue
 * or rowContent, each returned as a RowContentItemVO, and finally call close.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import android.database.Cursor;

import com.nordenia.leaplibrary.feeding.impl.IsoDateFormat;
import com.nordenia.leaplibrary.feeding.impl.dao.HashTableFeed;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.Vector;

public class TableVO {

  /**
   * Type tags are matched case-insensitively against the column types in colsInfo, both here and
   * in the RowContentItemVO accessors.
   */
  public static final String TYPE_STRING = "String";
  public static final String TYPE_INT16 = "Int16";
  public static final String TYPE_INT32 = "Int32";
  public static final String TYPE_INT64 = "Int64";
  public static final String TYPE_DATETIME = "DateTime";
  public static final String TYPE_FLOAT = "Float";
  public static final String TYPE_DOUBLE = "Double";
  public static final String TYPE_BOOLEAN = "bool";

  public static final String TYPE_DATE = "Date";


  private Vector<String> columnNames;
  private Cursor cursor;
  private HashTableFeed colsInfo;

  public TableVO(Vector<String> columnNames, Cursor cursor, HashTableFeed colsInfo) {
    this.columnNames = columnNames;
    this.cursor = cursor;
    this.colsInfo = colsInfo;
  }

  public Vector<String> getColumnNames() {
    return columnNames;
  }

  public String columnName(int i) {
    return columnNames.elementAt(i);
  }


  /**
   * Any exception from the cursor is reported as false, the same as moving past the last row.
   */
  public boolean next() {
    boolean result;
    try {
      result=cursor.moveToNext();
    } catch (Exception e) {
      result=false;
    }
    return result;
  }

  /**
   * Position i selects both the name in columnNames and the cursor column, so the two orders must
   * agree. Int16 and Int32 are read as Integer and Int64 as Long, and Boolean.valueOf gives true
   * only for "true" ignoring case. An unmatched tag leaves the value null. Any exception, such as
   * from a null type, is swallowed, and the item is returned with whatever fields were already
   * set.
   */
  public RowContentItemVO getValue(int i) {
    RowContentItemVO rc = new RowContentItemVO();
    try {
      String columnName = columnName(i);
      rc.setColumnName(columnName);
      String type = colsInfo.get(columnName);
      rc.setType(type);
      if (cursor.isNull(i)) {
        rc.setValue(null);
      } else if (type.equalsIgnoreCase(TYPE_STRING)) {
        rc.setValue(cursor.getString(i));
      } else if (type.equalsIgnoreCase(TYPE_INT16)) {
        rc.setValue(cursor.getInt(i));
      } else if (type.equalsIgnoreCase(TYPE_INT32)) {
        rc.setValue(cursor.getInt(i));
      } else if (type.equalsIgnoreCase(TYPE_INT64)) {
        rc.setValue(cursor.getLong(i));
      } else if (type.equalsIgnoreCase(TYPE_DATETIME)) {
        // The stored text is parsed into the Date that dateValue returns.
        rc.setValue(IsoDate.stringToDate(cursor.getString(i),3 ));      } else if (type.equalsIgnoreCase(TYPE_FLOAT)) {
        rc.setValue(cursor.getFloat(i));
      } else if (type.equalsIgnoreCase(TYPE_DOUBLE)) {
        rc.setValue(cursor.getDouble(i));
      } else if (type.equalsIgnoreCase(TYPE_BOOLEAN)) {
        rc.setValue(Boolean.valueOf(cursor.getString(i)));
      }

    } catch (Exception e) {
    }
    return rc;
  }

  public RowContentItemVO getValue(String colName) {
    RowContentItemVO rc = new RowContentItemVO();
    try {
      rc.setColumnName(colName);
      String type = colsInfo.get(colName);
      rc.setType(type);

      // Qualified names are looked up without brackets and dots
      int pos=-1;
      // For example "[t].[c]" is looked up as "tc". getColumnIndex returns -1 when no column has
      // the name.
      if (colName.contains("."))
	      pos = cursor.getColumnIndex(colName.replace("[", "")
			    .replace("]", "").replace(".", ""));
      else
	      pos = cursor.getColumnIndex(colName);
      if (cursor.isNull(pos)) {
        rc.setValue(null);
      } else if (type.equalsIgnoreCase(TYPE_STRING)) {
        rc.setValue(cursor.getString(pos));
      } else if (type.equalsIgnoreCase(TYPE_INT16)) {
        rc.setValue(cursor.getInt(pos));
      } else if (type.equalsIgnoreCase(TYPE_INT32)) {
        rc.setValue(cursor.getInt(pos));
      } else if (type.equalsIgnoreCase(TYPE_INT64)) {
        rc.setValue(cursor.getLong(pos));
      } else if (type.equalsIgnoreCase(TYPE_DATETIME)) {
        // Unlike getValue(int), a DateTime cell is stored here as the String that IsoDateFormat
        // produces after parsing, not as a Date.
        rc.setValue(IsoDateFormat.dateToString(IsoDateFormat.stringToDate(cursor.getString(pos),3 ),3));      } else if (type.equalsIgnoreCase(TYPE_FLOAT)) {
        rc.setValue(cursor.getFloat(pos));
      } else if (type.equalsIgnoreCase(TYPE_DOUBLE)) {
        rc.setValue(cursor.getDouble(pos));
      }else if (type.equalsIgnoreCase(TYPE_BOOLEAN)) {
        rc.setValue(Boolean.valueOf(cursor.getString(pos)));
      }

    } catch (Exception e) {
    }
    return rc;
  }




  /**
   * Builds one item for each entry of columnNames from the current row, in column order.
   */
  public RowContentItemVOList rowContent() {
    RowContentItemVOList row=new RowContentItemVOList();
    for (int i=0; i<columnNames.size(); i++) {
      row.add(getValue(i));
    }
    return row;
  }

  public void close() {
    try {
      cursor.close();
    } catch (Exception e) {
    }
  }

  public String getColumnType(String column) {
    return colsInfo.get(column);
  }

  /**
   * A null cursor counts as zero rows.
   */
  public int getCount(){
    return cursor==null ? 0 : cursor.getCount();
  }

}
