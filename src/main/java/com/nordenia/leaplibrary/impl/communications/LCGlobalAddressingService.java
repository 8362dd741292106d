/*
 * Asks LeapCentral's GlobalAddressing service, over the given proxy, for a region string.
 */
package com.nordenia.leaplibrary.impl.communications;

import com.nordenia.leaplibrary.commons.error.LeapException;

public class LCGlobalAddressingService {
	private final Proxy proxy;

	LCGlobalAddressingService(Proxy proxy) {
		this.proxy = proxy;
	}

	/** The region of LeapCentral that serves this device. */
	public String getLeapCentralRegion() throws LeapException {
		// An answer that is not a String fails here with a ClassCastException.
		return (String) proxy.call("GlobalAddressing.getLeapCentralRegion");
	}
}
