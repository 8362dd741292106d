/*
 * Gson record with public fields named after their JSON keys: the autoship order, the consumer and
 * the payment.
 */
package com.nordenia.networkbuilder.core.autoship.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;

/** Request and reply of NBPlaceAutoship. */
public class NBPlaceAutoship {
    @Expose
    public AutoshipOrder AutoshipOrder;
    @Expose
    public Consumer Consumer;
    @Expose
    public Payment Payment;
}
