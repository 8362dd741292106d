package com.nordenia.leaplibrary.jsonrpc.api;

/** A JSON-RPC error answered by the server, with its error code. */
public class JSONRPCException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int errorCode;

	public JSONRPCException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public JSONRPCException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
