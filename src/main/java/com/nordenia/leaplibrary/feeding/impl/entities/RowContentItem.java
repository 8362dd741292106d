/*
 * Holds one column's name, feed type and value; toVO copies all three into a RowContentItemVO.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVO;

/** One typed value of a table-feed row. */
public class RowContentItem {
	private String columnName;
	private String type;
	/**
	 * The value's Java class decides how TableFeedDAO stores it: as Date text, as an Integer,
	 * Float or Double, or as toString text.
	 */
	private Object value;

	public String getColumnName() { return columnName; }
	public void setColumnName(String columnName) { this.columnName = columnName; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public Object getValue() { return value; }
	public void setValue(Object value) { this.value = value; }

	public RowContentItemVO toVO() {
		RowContentItemVO vo = new RowContentItemVO();
		vo.setColumnName(columnName);
		vo.setType(type);
		vo.setValue(value);
		return vo;
	}
}
