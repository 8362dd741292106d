/*
 * Reply carrying a PaymentMethodId or a warning or error; Error is fully qualified because the
 * bare name would resolve to java.lang.Error here.
 */
package com.nordenia.partyplanning.core.entity.responses;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Warning;

public class AddPaymentResponse {
    @Expose public String PaymentMethodId;
    @Expose public Warning Warning;
    @Expose public com.nordenia.partyplanning.core.entity.Error Error;
}
