/*
 * An empty implementation of SystemWideAnonymousService that declares no members of its own.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.SystemWideAnonymousService;

public class SystemWideAnonymousServicesImpl implements SystemWideAnonymousService {
}
