/*
 * Member search reply with a Consumer list, error and warning; unlike
 * SearchMemberConsumerResponse, it has no ResponseStatus.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.Warning;

import java.util.ArrayList;
import java.util.List;

public class SearchMemberResponse {
    @Expose public com.nordenia.partyplanning.core.entity.Error Error;
    @Expose public Warning Warning;
    @Expose public List<Consumer> Members = new ArrayList<>();
}
