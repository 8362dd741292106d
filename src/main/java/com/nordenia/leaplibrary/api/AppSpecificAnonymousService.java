package com.nordenia.leaplibrary.api;

/** Service slot of MobileLibraryManager; the app calls no member of it. */
public interface AppSpecificAnonymousService {
}
