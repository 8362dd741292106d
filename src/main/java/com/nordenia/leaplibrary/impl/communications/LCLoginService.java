/*
 * Checks an activation code against an account on LeapCentral through the given proxy.
 */
package com.nordenia.leaplibrary.impl.communications;

import com.nordenia.leaplibrary.commons.error.LeapException;

public class LCLoginService {
	private final Proxy proxy;

	LCLoginService(Proxy proxy) {
		this.proxy = proxy;
	}

	public boolean validateActivationCode(String activationCode, String accountCode) throws LeapException {
		// Only a Boolean true answer counts; null or any other value gives false.
		return Boolean.TRUE.equals(proxy.call("Login.validateActivationCode", activationCode, accountCode));
	}
}
