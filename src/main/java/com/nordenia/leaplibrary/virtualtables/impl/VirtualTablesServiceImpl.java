package com.nordenia.leaplibrary.virtualtables.impl;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.dao.TableFeedDAO;
import com.nordenia.leaplibrary.virtualtables.api.delegates.VirtualTablesListenerDelegate;

/** The table feeds of the current subscriber and queries over their rows. */
public class VirtualTablesServiceImpl {

	public void registerVitualTablesListener(VirtualTablesListenerDelegate listener) {
		FeedServiceSync.getInstance().registerVirtualTablesListener(listener);
	}

	public FeedVOList retrieveSubscribedTableFeeds() throws LeapException {
		return FeedServiceSync.getInstance().retrieveSubscribedFeeds("VIRTUAL_TABLES");
	}

	/**
	 * SELECT select FROM the table of feed "from" [WHERE where] [ORDER BY orderBy]; the caller
	 * closes the TableVO.
	 */
	public TableVO queryTable(String select, String from, String where, String orderBy) throws LeapException {
		return new TableFeedDAO().query(select, from, where, orderBy);
	}
}
