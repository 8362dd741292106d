/*
 * One address check result: the address, its id, validation status, error code and message.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

public class ResultAddr {
	@Expose
	public String Id;
	@Expose
	public Address Address;
	@Expose
	public String ValidationStatus;
	@Expose
	public String ErrorCode;
	@Expose
	public String Message;
}
