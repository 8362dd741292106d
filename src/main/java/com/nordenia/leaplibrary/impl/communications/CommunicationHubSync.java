package com.nordenia.leaplibrary.impl.communications;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds the one Proxy to LeapCentral made at startup and the LeapCentral services built on it.
 * A non-null mock client replaces the HTTP client; without it, a malformed LeapCentral URL fails
 * with 0.
 */
public class CommunicationHubSync {
	private static CommunicationHubSync instance;
	private final Proxy proxy;

	private CommunicationHubSync(Proxy proxy) {
		this.proxy = proxy;
	}

	public static synchronized CommunicationHubSync create(boolean debug, String applicationCode, String urlLeapCentral, JSONRPCClient mock)
			throws LeapException {
		if (mock == null) {
			try {
				new URL(urlLeapCentral);
			} catch (MalformedURLException e) {
				throw new LeapException(0, "LeapMobileLibrary", e);
			}
		}
		JSONRPCClient client = mock != null ? mock : new JSONRPCClient(urlLeapCentral, debug);
		instance = new CommunicationHubSync(new Proxy(client, applicationCode));
		return instance;
	}

	public static CommunicationHubSync getInstance() {
		return instance;
	}

	public Proxy getProxy() {
		return proxy;
	}

	public LCGlobalAddressingService getLCGlobalAddressingService() {
		return new LCGlobalAddressingService(proxy);
	}

	public LCSubscriberService getLCSubscriberService() {
		return new LCSubscriberService(proxy);
	}

	public LCAccountService getLCAccountService() {
		return new LCAccountService(proxy);
	}

	public LCLoginService getLCLoginService() {
		return new LCLoginService(proxy);
	}
}
