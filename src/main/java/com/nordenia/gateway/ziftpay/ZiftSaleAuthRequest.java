package com.nordenia.gateway.ziftpay;

/**
 * Form fields for createSaleAuthRequest, which carries accountNumber and csc directly. Every value
 * is a String, including the flags and the amount; nothing is validated here, and null fields are
 * still listed by name.
 */
public class ZiftSaleAuthRequest {
    /**
     * Set by the caller at construction and sent as given, so it alone decides which operation the
     * shared endpoint performs.
     */
    public String requestType;					   //Required //(String) Returds the type of request submitted to Zift Pay API: Authentication, Create Account Profile, Charge, Credit, Void, Authenticate Account, Deactive Account, Reactive Account, Get Available Tokens, Token Exchange, Void Token Transaction, Zero Dollar Auth, Capture
    public String userName;					       //Required //(String) User name assigned to the reseller
    public String password;					       //Required //(String) Password assigned to the reseller
    public String accountId;                       //Required //(String) The permanent, non-sensitive, GUID value identifying the account, which can be used in all future Zift Pay API requests instead of the full value of the account number or payment token
    public String transactionIndustryType;    	   //Required //(String) (String) T (Retail or eCommerce) or E (eCommerce)
    /**
     * Whole cents as text, with no decimal point: 12.50 becomes "1250".
     */
    public String amount;                          //Required //(Integer) The gross amount in cents of the purchase transaction
    public String holderType; 			           //Required //(String) Indicates the type of account holder: B (business) or P (personal, the latter is used by default when not specified, or when processing an eCheck transaction)
    public String holderName;    			       //Required //(String) The account holder's name or business title. For non-sale transactions, this is inferred based on the account information. For consistency, you must include this whether the holderType value is B or P.
    public String street;    			           //Required //(String) The account billing address
    public String city;    			               //Required //(String) The account's city
    public String state;    			           //Required //(String) The account's state
    public String zipCode;    			           //Required //(String) The account's zip code
    public String accountType;    		           //Required //(String) Refer to Appendix I
    public String accountNumber;    		       //Required //(String) Payment account number, card data block, or prior token created for the given address. Used within authentication requests only.
    public String accountAccessory;    	           //Required //(String) For debit card entry, this element is the debit pin number. For prior token entry, this element is the code. For typed entry, this element is the expiration date. This field is not used for other forms of entry.
    public String csc;    			               //Required //(String) This field is required when isCscVerificationEnabled is set to 1 and isAuthentication is set to 0. It identifies card security code used for CSC verification. Note since this varies by format, for American Express cards, it is the four digit code on the front of the card (not the three digit under the signature block), for Discover cards, it is on the signature block following the account number.
    public String transactionCode;    	           //Required //(String) A unique identifying code by which the transaction is tagged and later reported, at the reseller's or merchant's discretion. Generated automatically unless otherwise specified, constructed by defining six elements, separated by dots.
    public String isCscVerificationEnabled;        //Required //(String) Indicates whether CSC verification is enabled for this transaction: 1 (enabled), 2 (disabled). The reseller must be provisioned to independently enable or disable CSC verification between authentication and payment requests. For authentication request, if isCscVerificationEnabled is set to 1, then CSC must be provided in the request. For credit/charge requests, CSC verification without authentication request is determined by this setting because the request is not authenticated.
    public String isAvsVerificationEnabled;        //Required //(String) Indicates whether AVS verification is enabled for this transaction: 1 (enabled), 2 (disabled). The reseller must be provisioned to independently enable or disable AVS verification between authentication and payment requests. For authentication request, if isAvsVerificationEnabled is set to 1, then AVS must be provided in the request. For credit/charge requests, AVS verification without authentication request is determined by this setting because the request is not authenticated.
    public String token;    			           //Optional //(String) The permanent, non-sensitive GUID value identifying the account, which can be used in all future Zift Pay API requests instead of the full value of the account number
    public String cscIndicator;      	           //Optional //(String) The CSC indicator: 0 (not required for this transaction), 1 (contains security code), 2 (contains no security code)

    /**
     * Unlike capture and void, there is no default requestType here; passing null leaves it null.
     */
    public ZiftSaleAuthRequest(String requestType) {
        this.requestType = requestType;
    }
}
