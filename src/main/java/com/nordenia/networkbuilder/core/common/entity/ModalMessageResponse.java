/*
 * Gson-mapped message with a Title, Type and Text string.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

public class ModalMessageResponse {
	@Expose
	public String Title;
	@Expose
	public String Type;
	@Expose
	public String Text;
}
