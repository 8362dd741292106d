/*
 * An empty implementation of AppSpecificAnonymousService that declares no members of its own.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.AppSpecificAnonymousService;

public class AppSpecificAnonymousServiceImpl implements AppSpecificAnonymousService {
}
