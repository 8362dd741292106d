/*
 * An empty implementation of SystemWideNamedService that declares no members of its own.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.SystemWideNamedService;

public class SystemWideNamedServicesImpl implements SystemWideNamedService {
}
