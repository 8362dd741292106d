package com.nordenia.leaplibrary.virtualtables.api.vo;

import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.TableContentVO;

/** An entry of a table feed: the row changes it applied. */
public class FeedEntryVTablesVO extends FeedEntryVO {
	private TableContentVO tableContent;

	public TableContentVO getTableContent() { return tableContent; }
	public void setTableContent(TableContentVO tableContent) { this.tableContent = tableContent; }
}
