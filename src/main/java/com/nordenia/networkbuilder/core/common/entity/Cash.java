/*
 * Cash payment amount plus a raw-typed AdditionalData map exposed to Gson.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.HashMap;

public class Cash {
	@Expose
	public HashMap AdditionalData=new HashMap();
		
	@Expose
	public double Amount;
	

}
