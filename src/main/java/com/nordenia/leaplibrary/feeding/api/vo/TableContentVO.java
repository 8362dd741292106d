package com.nordenia.leaplibrary.feeding.api.vo;

/** The row changes one table-feed entry brings. */
public class TableContentVO {
	private final RowChangesVOList rowChanges;

	public TableContentVO(RowChangesVOList rowChanges) {
		this.rowChanges = rowChanges;
	}

	public RowChangesVOList getRowChanges() { return rowChanges; }
}
