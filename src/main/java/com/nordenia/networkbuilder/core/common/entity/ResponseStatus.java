/*
 * Error code and message pair; the field names are the JSON keys.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

public class ResponseStatus {
	@Expose
	public String ErrorCode;
	@Expose
	public String Message;
}
