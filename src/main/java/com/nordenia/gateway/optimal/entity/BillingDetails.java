/*
 * Billing address sent as Request.billingDetails, with all fields as free-form strings.
 */
package com.nordenia.gateway.optimal.entity;

public class BillingDetails {
	public String street;
	public String city;
	public String state;
	public String zip;
}
