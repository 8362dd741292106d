package com.nordenia.gateway.ziftpay;

/**
 * Field names match Zift Pay form parameter names. requestType defaults to "create"; every other
 * field starts null.
 */
public class ZiftOnboardingRequest {
    public String requestType = "create";
    public String cancelURL;
    public String feeTemplateId;
    public String isEmbedded;
    public String notifyUrl;
    public String password;					       //Required //(String) Password assigned to the reseller
    public String portfolioId;
    public String processingConfigurationScript;
    public String profileId;
    public String resellerId;
    public String returnURL;
    public String url;
    public String userName;					       //Required //(String) User name assigned to the reseller
}
