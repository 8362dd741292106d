package com.nordenia.deeplink.entity;

/**
 * The attribution data of a campaign link; Data.Content holds the link's Content JSON.
 */
public class CampaignResponse {
    public Data Data;
}
