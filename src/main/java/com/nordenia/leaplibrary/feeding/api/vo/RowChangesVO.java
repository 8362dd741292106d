package com.nordenia.leaplibrary.feeding.api.vo;

/** A change to one row of a table feed: action 0 insert, 1 update, 2 delete, 4 delete all rows. */
public class RowChangesVO {
	private final String rowId;
	private final int action;
	private final RowContentItemVOList content;

	public RowChangesVO(String rowId, int action, RowContentItemVOList content) {
		this.rowId = rowId;
		this.action = action;
		this.content = content;
	}

	public String getRowId() { return rowId; }
	public int getAction() { return action; }
	public RowContentItemVOList getContent() { return content; }
}
