/*
 * Address verification reply wrapping one VerifiedAddresses object with error and warning;
 * Addresses stays null when the JSON omits it.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.partyplanning.core.entity.VerifiedAddresses;

public class VerifyAddressesResponse {
    @Expose public com.nordenia.partyplanning.core.entity.Error Error;
    @Expose public VerifiedAddresses Addresses;
    @Expose public Warning Warning;
}
