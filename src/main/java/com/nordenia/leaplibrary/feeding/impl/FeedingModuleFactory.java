package com.nordenia.leaplibrary.feeding.impl;

import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;

/** The one feeding module of the process (the app's injector binds the same object). */
public class FeedingModuleFactory {
	private static FeedingModuleManagerImpl instance;

	public static synchronized FeedingModuleManager getInstance() {
		if (instance == null)
			instance = new FeedingModuleManagerImpl();
		return instance;
	}
}
