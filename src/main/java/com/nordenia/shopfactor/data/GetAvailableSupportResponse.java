/*
 * Reply whose "Data" object says whether support is closed and gives the closed message.
 */
package com.nordenia.shopfactor.data;

import com.google.gson.annotations.SerializedName;
import com.nordenia.shopfactor.data.base.BaseTicketResponse;

public class GetAvailableSupportResponse extends BaseTicketResponse {

    @SerializedName("Data")
    private SupportAvailableData data;

    public SupportAvailableData getData() {
        return data;
    }
}
