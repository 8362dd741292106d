package com.nordenia.leaplibrary.feeding.impl.dao;

import java.util.Hashtable;

/** Column name to column type ("String", "Int32", "DateTime"...) of a table feed query. */
public class HashTableFeed extends Hashtable<String, String> {
	private static final long serialVersionUID = 1L;
}
