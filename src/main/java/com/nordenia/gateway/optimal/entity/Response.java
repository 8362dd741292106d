package com.nordenia.gateway.optimal.entity;

/** Gateway reply: the authorisation (or settlement) id, or an error when the call was refused. */
public class Response {
	public String id;
	public Error error;

	public static class Error {
		public String message;
	}
}
