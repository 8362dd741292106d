/*
 * Reply carrying a process id and status plus a list of SubmitOrder entries, with warning and
 * error; Orders starts empty, so it is not null when the key is absent.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;

import java.util.ArrayList;
import java.util.List;

public class OutSideOrdersResponse {

    @Expose public String ProcessId;
    @Expose public String ProcessStatus;
    @Expose public List<SubmitOrder> Orders = new ArrayList<>();
    @Expose public com.nordenia.partyplanning.core.entity.Error Error;
    @Expose public Warning Warning;
}
