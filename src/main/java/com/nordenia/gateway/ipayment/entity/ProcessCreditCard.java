package com.nordenia.gateway.ipayment.entity;

/** Parameters of the gateway's ProcessCreditCard call: charges a stored card (CcInfoKey). */
public class ProcessCreditCard {
	public String userName;
	public String password;
	public String vendor;
	public String ccInfoKey;
	public String amount;
	public String invNum;
	public String extData;
}
