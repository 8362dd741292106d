package com.nordenia.leaplibrary.jsonrpc.api;

/** The server could not be reached or answered with something other than JSON-RPC. */
public class ConnectionException extends JSONRPCException {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(633, message, cause);
	}
}
