package com.nordenia.networkbuilder.ui.enroll.entity;

import com.google.gson.annotations.Expose;

/** A shipping method of the "ShippingMethods" setting; the pickers show its description. */
public class ShippingMethod {
	@Expose
	public String id;
	@Expose
	public String description;

	@Override
	public String toString() {
		return description;
	}
}
