package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.Module;

import java.util.List;

/** Asks the registered modules in order; the first non-null answer wins. */
public class QueryManager {
	private final List<Module> modules;

	public QueryManager(List<Module> modules) {
		this.modules = modules;
	}

	public Object executeQuery(String queryId, Object queryParam) {
		for (int i = 0; i < modules.size(); i++) {
			Object result = modules.get(i).handleQuery(queryId, queryParam);
			if (result != null)
				return result;
		}
		return null;
	}
}
