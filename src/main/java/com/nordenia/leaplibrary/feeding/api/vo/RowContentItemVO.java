/*
 * Holds one cell of a row: its column name, its type tag and an untyped value. Each typed accessor
 * compares the tag, ignoring case, with one TableVO constant, or with any of the three integer
 * tags for intValue. On a mismatch it throws ClassCastException before casting the value.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.Date;

/**
 * 
 * Stores the value of an item from a row of a virtual table (vt)
 *
 * 
 */

public class RowContentItemVO {

	private String columnName;
	private String type;
	private Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String stringValue() {
		if (!type.equalsIgnoreCase(TableVO.TYPE_STRING)) {
			throw new ClassCastException();
		}
		return (String) value;
	}

	public int intValue() {
		if (!type.equalsIgnoreCase(TableVO.TYPE_INT16)
				&& !type.equalsIgnoreCase(TableVO.TYPE_INT32)
				&& !type.equalsIgnoreCase(TableVO.TYPE_INT64)) {
			throw new ClassCastException();
		}
		// A Long is narrowed by dropping its high bits, so 4294967297 gives 1. A null value throws
		// NullPointerException on unboxing.
		return value instanceof Long ? (int) ((Long) value).longValue()
				: (Integer) value;
	}

	public float floatValue() {
		if (!type.equalsIgnoreCase(TableVO.TYPE_FLOAT)) {
			throw new ClassCastException();
		}
		// A null value reads as 0, and a Long holder is converted as well as a Float.
		return (value == null ? 0 : value instanceof Long ? ((Long) value)
				.floatValue() : (Float) value);
	}

	public double doubleValue() {
		if (!type.equalsIgnoreCase(TableVO.TYPE_DOUBLE)) {
			throw new ClassCastException();
		}
		return (value == null ? 0 : value instanceof Long ? ((Long) value)
				.doubleValue() : (Double) value);
	}

	public boolean booleanValue() {
		if (!type.equalsIgnoreCase(TableVO.TYPE_BOOLEAN)) {
			throw new ClassCastException();
		}
		return (Boolean) value;
	}

	public Date dateValue() {
		if (!type.equalsIgnoreCase(TableVO.TYPE_DATETIME)) {
			throw new ClassCastException();
		}
		return (Date) value;
	}

	@Override
	public String toString() {
		// Throws NullPointerException when the value is null.
		return value.toString();
	}

}
