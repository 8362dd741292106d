/*
 * Reply to closing a party, reporting the resulting PartyStatus string along with any warning or
 * error.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Warning;

public class ClosePartyResponse {

    @Expose
    public String PartyStatus;
    @Expose
    public Warning Warning;
    @Expose
    public com.nordenia.partyplanning.core.entity.Error Error;
}
