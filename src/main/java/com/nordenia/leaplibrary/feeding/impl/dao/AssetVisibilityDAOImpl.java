package com.nordenia.leaplibrary.feeding.impl.dao;

/** Table "feedassetvisibility": which assets each subscriber may see. */
public class AssetVisibilityDAOImpl {

	public void createTable() {
		FeedDB.db(FeedDB.VISIBILITY);
	}
}
