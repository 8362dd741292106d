/*
 * Carries a sale charged against a stored cardToken instead of a raw card number, along with the
 * amount and billing details. type defaults to "sale" and process to "online".
 */
package com.nordenia.gateway.mojopay;

public class MojoPaySaleRequest {
	public String orderId;
	public String orderAmount;
	
	public String cardToken;

	public String billingLastName;
	public String billingFirstName;
	public String billingAddressLine1;
	public String billingCity;
	public String billingState;
	public String billingZipCode;
	public String billingPhone;
	public String billingEmail;
	public String billingCountry;
	public String currencyCode;
	
	public String type = "sale";
	public String process = "online";
}
