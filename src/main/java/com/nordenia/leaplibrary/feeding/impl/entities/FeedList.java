/*
 * ArrayList of Feed that SubscribedFeedDAOImpl's queries fill and return.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import java.util.ArrayList;

public class FeedList extends ArrayList<Feed> {
	private static final long serialVersionUID = 1L;
}
