package com.nordenia.leaplibrary.jsonrpc.api;

/** The device has no network. */
public class NoConnectionException extends ConnectionException {
	private static final long serialVersionUID = 1L;

	public NoConnectionException() {
		super("No network connection", null);
	}
}
