/*
 * Declares read access to a campaign's beneficiary, originator, identifiers and requested action,
 * plus a setter for raw campaign JSON; both getCampaignValue overloads may throw checked
 * exceptions.
 */
package com.nordenia.stencil.lib.core.analytics;

import com.nordenia.deeplink.entity.Beneficiary;
import com.nordenia.deeplink.entity.Originator;

import java.util.HashMap;

public interface LFCampaignData {

    Beneficiary getBeneficiary();
    Originator getOriginator();

    String getCampaignId();
    String getAttributionLink();
    String getAffiliateId();
    
    String getActionName();
    HashMap<String, Object> getActionParams();

    String getCampaignValue() throws Exception;

    String getCampaignValue(String key) throws Exception;

    void saveCampaignJson(String campaignJson);
}
