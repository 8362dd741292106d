/*
 * Enrollment calculation result holding the consultant, the initial and autoship orders, a
 * ResponseStatus and any warning. It has no Error field, unlike most replies in this package, so
 * problems can only come back through ResponseStatus or Warning.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;

public class CalculateEnrollResponse {
    @Expose public AutoshipOrder AutoshipOrder;
    @Expose public ResponseStatus ResponseStatus;
    @Expose public Warning Warning;
    @Expose public Consumer Consultant;
    @Expose public InitialOrder InitialOrder;
}
