/*
 * An empty implementation of AppSpecificNamedService that declares no members of its own.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.AppSpecificNamedService;

public class AppSpecificNamedServiceImpl implements AppSpecificNamedService {
}
