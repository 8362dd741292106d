/*
 * Reply whose "Data" array lists ticket type names as plain strings. The list is null when Data is
 * absent.
 */
package com.nordenia.shopfactor.data;

import com.google.gson.annotations.SerializedName;
import com.nordenia.shopfactor.data.base.BaseTicketResponse;

import java.util.List;

public class TicketTypesResponse extends BaseTicketResponse {

    @SerializedName("Data")
    List<String> ticketTypes;

    public List<String> getTicketTypes() {
        return ticketTypes;
    }
}
