/*
 * Error code and message of a transaction; field names are the JSON keys.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

public class TransactionStatus {
	@Expose
	public String ErrorCode;
	@Expose
	public String Message;
}
