package com.nordenia.leaplibrary.feeding.impl.entities;

import java.util.ArrayList;

/** The columns of a table feed, in the order of each row's values. */
public class HeaderList extends ArrayList<HeaderList.Header> {
	private static final long serialVersionUID = 1L;

	public static class Header {
		private final String name;
		private final String type;

		public Header(String name, String type) {
			this.name = name;
			this.type = type;
		}

		public String getName() { return name; }
		public String getType() { return type; }
	}
}
