/*
 * Carries raw card data, the order amount and billing details for an authorization. type and
 * process start as "authorization" and "online", so a caller fills in only the remaining fields.
 */
package com.nordenia.gateway.mojopay;

public class MojoPayAuthorizationRequest {
	public String orderId;
	public String orderAmount;
	public String cardNumber;
	public String cardExpiration;
	public String cardCVV;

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
	
	public String type = "authorization";
	public String process = "online";
}
