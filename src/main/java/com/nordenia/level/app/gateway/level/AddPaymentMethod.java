/*
 * Gson request body for adding a payment method for a user.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class AddPaymentMethod {
    @Expose
    public int UserId;
    @Expose
    public String AuthToken;
    @Expose
    public String ResponseCipher;
    @Expose
    public String PaymentMethodType;

}
