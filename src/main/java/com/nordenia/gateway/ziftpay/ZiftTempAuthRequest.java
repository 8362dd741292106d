package com.nordenia.gateway.ziftpay;

/**
 * Only these three fields are sent; requestType defaults to "authentication".
 */
public class ZiftTempAuthRequest {
    public String requestType = "authentication";  //Required //(String) Returds the type of request submitted to Zift Pay API: Authentication, Create Account Profile, Charge, Credit, Void, Authenticate Account, Deactive Account, Reactive Account, Get Available Tokens, Token Exchange, Void Token Transaction, Zero Dollar Auth, Capture
    public String userName;					       //Required //(String) User name assigned to the reseller
    public String password;					       //Required //(String) Password assigned to the reseller
}
