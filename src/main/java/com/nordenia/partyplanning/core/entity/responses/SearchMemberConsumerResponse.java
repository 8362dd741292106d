/*
 * Member search reply listing Consumer entries, with a ResponseStatus next to the error and
 * warning; Members starts empty, so callers can iterate it when the key is absent.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Warning;

import java.util.ArrayList;
import java.util.List;

public class SearchMemberConsumerResponse {
    @Expose public List<Consumer> Members = new ArrayList<>();
    @Expose public com.nordenia.partyplanning.core.entity.Error Error;
    @Expose public ResponseStatus ResponseStatus;
    @Expose public Warning Warning;
}
