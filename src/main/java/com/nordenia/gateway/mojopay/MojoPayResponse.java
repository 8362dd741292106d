/*
 * Holds a gateway reply as public string fields. Each static key string equals the name of one
 * instance field; for example, PROCESSOR_TRANS_ID is "processorTransactionID" for the
 * processorTransactionID field.
 */
package com.nordenia.gateway.mojopay;

public class MojoPayResponse {
	public static String TRANSACTION_ID = "transactionId";
	public static String STATUS_CODE = "statusCode";
	public static String STATUS_MESSAGE = "statusMessage";
	public static String AVS_RESPONSE = "avsResponse";
	public static String AUTH_CODE = "authCode";
	public static String TOKEN = "token";
	public static String BIN = "bin";
	public static String TYPE = "type";
	public static String CVV_RESPONSE = "cvvResponse";
	public static String PROCESSOR_TRANS_ID = "processorTransactionID";
	public static String PROCESSOR_RESPONSE_CODE = "processorResponseCode";
	public static String PROCESSOR_RESP = "processorResponse";
	public static String PROCESSOR = "processor";
	
	public String transactionId;
	public String statusCode;
	public String statusMessage;
	public String avsResponse;
	public String authCode;
	public String token;
	public String bin;
	public String type;
	public String cvvResponse;
	public String processorTransactionID;
	public String processorResponseCode;
	public String processorResponse;
	public String processor;
	/**
	 * xml is the one field without a matching key string.
	 */
	public String xml;
	
	public MojoPayResponse() {
	}
}
