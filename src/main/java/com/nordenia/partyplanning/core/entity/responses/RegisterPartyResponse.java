/*
 * Reply to registering a party, returning the party, host, host order and host cart ids with
 * warning and error slots.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Warning;

public class RegisterPartyResponse {
    @Expose public String PartyId;
    @Expose public String HostId;
    @Expose public String HostOrderId;
    @Expose public String HostCartId;
    @Expose public com.nordenia.partyplanning.core.entity.Error Error;
    @Expose public Warning Warning;
}
