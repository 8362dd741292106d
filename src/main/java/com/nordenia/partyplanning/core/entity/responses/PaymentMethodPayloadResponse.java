/*
 * Three opaque strings from a payment method payload reply, mapped by field name through Gson.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;

public class PaymentMethodPayloadResponse {
    @Expose public String CID;
    @Expose public String AuthToken;
    @Expose public String SettingsCipher;
}
