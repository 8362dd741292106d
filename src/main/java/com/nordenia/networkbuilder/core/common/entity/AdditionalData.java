/*
 * Name and Value string pair, Serializable and exposed to Gson.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AdditionalData implements Serializable {

	@Expose
	public String Name;

	@Expose
	public String Value;
}
