/*
 * Carries the fields of one AddRecurringCreditCard call in a single object. Every field is a
 * public String, including amounts, dates, counts and e-mail flags, so whoever fills and sends the
 * object sets their format. The key of the card stored this way comes back as
 * ResponseIPayment.ccInfoKey, and ProcessCreditCard.ccInfoKey then charges that card.
 */
package com.nordenia.gateway.ipayment.entity;

/** Parameters of the gateway's AddRecurringCreditCard call: stores a card under a recurring contract. */
public class RecurringCreditCard {
	public String userName;
	public String password;
	public String vendor;
	public String dayPhone;
	public String nightPhone;
	public String fax;
	public String customerID;
	public String customerName;
	public String firstName;
	public String lastName;
	public String title;
	public String department;
	public String street1;
	public String street2;
	public String street3;
	public String city;
	public String stateID;
	public String province;
	public String zip;
	public String countryID;
	public String email;
	public String mobile;
	public String contractID;
	public String contractName;
	/**
	 * These are three separate amounts, and nothing here derives totalAmt from billAmt and taxAmt.
	 */
	public String billAmt;
	public String taxAmt;
	public String totalAmt;
	public String startDate;
	public String endDate;
	public String billingPeriod;
	public String billingInterval;
	public String maxFailures;
	public String failureInterval;
	public String emailCustomer;
	public String emailMerchant;
	public String emailCustomerFailure;
	public String emailMerchantFailure;
	public String ccAccountNum;
	public String ccExpdate;
	public String ccNameOnCard;
	public String ccStreet;
	public String ccZip;
	public String extData;
}
