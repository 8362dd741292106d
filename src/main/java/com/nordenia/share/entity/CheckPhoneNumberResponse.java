/*
 * Gson response body holding an optional error, an optional warning and a string-to-string map of
 * phone numbers read from the PhNumbers key.
 */
package com.nordenia.share.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.Warning;

import java.util.Map;

public class CheckPhoneNumberResponse {

    /**
     * The type is fully qualified because a plain Error would resolve to java.lang.Error.
     */
    @SerializedName("Error")
    @Expose
    public com.nordenia.partyplanning.core.entity.Error error;

    // *************  ENTITY  **************
    @SerializedName("Warning")
    @Expose
    public Warning warning;

    @Expose
    @SerializedName("PhNumbers")
    public Map<String, String> phNumbers;
}
