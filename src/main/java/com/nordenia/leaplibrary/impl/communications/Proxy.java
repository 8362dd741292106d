/*
 * LeapCentral requests in these files go through call. It checks network reachability first, then
 * forwards the method and parameters to the JSON-RPC client and maps the client's exceptions to
 * LeapException codes.
 */
package com.nordenia.leaplibrary.impl.communications;

import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;

/**
 * Calls LeapCentral through one JSONRPCClient. A JSON-RPC error becomes a LeapException with
 * domain "LeapCentral" and the server's code; no network gives 318 and a transport failure 317
 * (domain "LeapMobileLibrary").
 */
public class Proxy {
	private final JSONRPCClient client;
	/**
	 * Only stored and returned by getApplicationCode; call does not send it.
	 */
	private final String applicationCode;

	public Proxy(JSONRPCClient client, String applicationCode) {
		this.client = client;
		this.applicationCode = applicationCode;
	}

	public String getApplicationCode() {
		return applicationCode;
	}

	public JSONRPCClient getClient() {
		return client;
	}

	public Object call(String method, Object... params) throws LeapException {
		try {
			// Throwing here reuses the catch below, so an unreachable network is handled like a
			// NoConnectionException from the client.
			if (!DeviceConnection.networkReachable())
				throw new NoConnectionException();
			return client.call(method, params);
		} catch (NoConnectionException e) {
			// Both network cases notify the modules before throwing, so listeners hear of the
			// failure even if the caller swallows the exception.
			ComunicationFailure.sendNotification();
			throw new LeapException(318, "LeapMobileLibrary", e);
		} catch (ConnectionException e) {
			ComunicationFailure.sendNotification();
			throw new LeapException(317, "LeapMobileLibrary", e);
		} catch (JSONRPCException e) {
			// Server-side errors do not notify the modules, since LeapCentral was reached.
			throw new LeapException(e.getErrorCode(), "LeapCentral", e);
		}
	}
}
