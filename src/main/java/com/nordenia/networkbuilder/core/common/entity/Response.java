/*
 * Wraps only a ResponseStatus, read under the JSON key ResponseStatus.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

public class Response {
	@Expose
	public ResponseStatus ResponseStatus;
}
