/*
 * Carries four public string fields with capitalized names and no logic.
 */
package com.nordenia.deeplink.entity;

public class Data {
    public String AccountCode;
    public String AffiliateId;
    public String CampaignId;
    public String Content;

}
