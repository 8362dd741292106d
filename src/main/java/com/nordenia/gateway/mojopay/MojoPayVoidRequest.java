/*
 * Carries only a transaction id, with type preset to "void".
 */
package com.nordenia.gateway.mojopay;

public class MojoPayVoidRequest {
	public String uapiTransactionId;
	
	public String type = "void";
	public String process = "online";
}
