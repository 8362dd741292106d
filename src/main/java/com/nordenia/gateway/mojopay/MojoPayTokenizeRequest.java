/*
 * Carries an order id and a raw card number, with type preset to "tokenize".
 */
package com.nordenia.gateway.mojopay;

public class MojoPayTokenizeRequest {
	public String orderId;
	public String cardNumber;
	public String type = "tokenize";
	public String process = "online";
}
