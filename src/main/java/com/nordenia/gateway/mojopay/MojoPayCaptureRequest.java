/*
 * Carries an amount and a transaction id, with type preset to "capture".
 */
package com.nordenia.gateway.mojopay;

public class MojoPayCaptureRequest {
	public String orderAmount;
	public String uapiTransactionId;
	public String type = "capture";
	public String process = "online";
}
