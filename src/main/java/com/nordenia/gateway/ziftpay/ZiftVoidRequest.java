package com.nordenia.gateway.ziftpay;

/**
 * Form fields for createVoidRequest, sent in this order. requestType defaults to "void", and
 * unlike capture no accountType is sent.
 */
public class ZiftVoidRequest {
    public String requestType = "void";		   	   //Required //(String) Returds the type of request submitted to Zift Pay API: Authentication, Create Account Profile, Charge, Credit, Void, Authenticate Account, Deactive Account, Reactive Account, Get Available Tokens, Token Exchange, Void Token Transaction, Zero Dollar Auth, Capture
    public String userName;					       //Required //(String) User name assigned to the reseller
    public String password;					       //Required //(String) Password assigned to the reseller
    public String accountId;                       //Required //(String) The permanent, non-sensitive, GUID value identifying the account, which can be used in all future Zift Pay API requests instead of the full value of the account number or payment token
    public String transactionId;    	           //Required //(String) A unique identifying code by which the transaction is tagged and later reported, at the reseller's or merchant's discretion. Generated automatically unless otherwise specified, constructed by defining six elements, separated by dots.
}
