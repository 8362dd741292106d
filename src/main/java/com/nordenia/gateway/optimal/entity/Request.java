package com.nordenia.gateway.optimal.entity;

/** Body of an auths, settlements or voidauths call; amount is in cents. */
public class Request {
	public String merchantRefNum;
	public String amount;
	public boolean dupCheck;
	public Card card;
	public Profile profile;
	public BillingDetails billingDetails;
}
