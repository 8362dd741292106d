package com.nordenia.deeplink;

public class Campaign {

    /**
     * These constant names say CAMPAIGN but their string values say SCHOOL. Stored values are
     * found by the string, so changing it would no longer find values saved earlier.
     */
    public static final String CAMPAIGN_DATA_NAME = "SCHOOL_DATA_NAME";
    public static final String CAMPAIGN_DATA_ID = "SCHOOL_DATA_ID";
    public static final String CAMPAIGN_DATA_REALM = "SCHOOL_DATA_REALM";

    public static final String CAMPAIGN_HOME_SELECTED = "CAMPAIGN_HOME";

    /**
     * The originator's corporate id
     */
    public static final String CAMPAIGN_ORIG_CORP_ID = "CAMPAIGN_ORIGINATOR_CORPORATE_ID";

    /**
     * A list of the campaigns on the same originator
     */
    public static final String CAMPAIGN_LIST_JSON = "CAMPAIGN_LIST_JSON";

    /**
     * Serialized JSON with the data of the link originator
     */
    public static final String LINK_ORIGINATOR_JSON = "LINK_ORIGINATOR_JSON";

    /**
     * Serialized JSON with the data of the link target
     */
    public static final String LINK_TARGET_JSON = "LINK_TARGET_JSON";

    /**
     * Used to preserve the beneficiaries list
     */
    public static final String BENEFICIARIES_JSON = "BENEFICIARIES_JSON";
    /**
     * Used to preserve the Party Invitations list
     */
    public static final String PARTY_INVITATIONS_JSON = "PARTY_INVITATIONS_JSON";

    /**
     * Used to store the attribution id from a deeplink
     */
    public static final String ATTRIBUTION_ID = "ATTRIBUTION_ID";
}
