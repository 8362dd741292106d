/*
 * Gson-mapped pair of a member id and a payment method id, both marked @Expose.
 */
package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

/**
 * Payment method.
 */
public class PaymentMethod {
	@Expose
	public String MemberId;
	@Expose
	public String PaymentMethodId;
}
