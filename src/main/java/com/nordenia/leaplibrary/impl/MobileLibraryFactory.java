package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.MobileLibraryManager;

/** The one MobileLibraryManager of the process (the app's injector binds the same object). */
public class MobileLibraryFactory {
	private static MobileLibraryManagerImpl instance;

	public static synchronized MobileLibraryManager getInstance() {
		if (instance == null)
			instance = new MobileLibraryManagerImpl();
		return instance;
	}
}
