/*
 * Nested payment method reference in Checkout, carrying just the method id.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class PaymentMethodCheckout {
    @Expose
    public int PaymentMethodId;
}
