package com.nordenia.leaplibrary.api.vo;

/** An account the subscriber is activated on, with the corporate id it was activated with. */
public class SubscribedAccountVO {
	public String accountCode;
	public String corporateId;
	public boolean active;

	public String getAccountCode() { return accountCode; }
	public String getCorporateId() { return corporateId; }
}
