/*
 * Gson reply to adding a payment method: success flag, error text and new id.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class AddPaymentMethodResponse {
    @Expose
    public boolean Success;
    @Expose
    public String ErrorMessage;
    @Expose
    public String PaymentMethodId;
}
