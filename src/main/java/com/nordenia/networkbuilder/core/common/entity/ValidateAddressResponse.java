/*
 * Reply of an address check: one result per address, a Qualified flag and overall status; the
 * result list is empty, not null, when the key is absent.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class ValidateAddressResponse {
	@Expose
	public List<ResultAddr> ResultAddr = new ArrayList<ResultAddr>();
	@Expose
	public boolean Qualified;
	@Expose
	public ResponseStatus ResponseStatus;
}
