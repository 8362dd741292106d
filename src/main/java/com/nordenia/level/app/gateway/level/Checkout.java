/*
 * Gson checkout request: customer identity, shipping address, autoship confirmation, session
 * details, payment method and rewards use.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Checkout {
    @Expose
    public int RepID;

    @Expose
    public int CustomerID;

    @Expose
    public String FirstName;

    @Expose
    public boolean ConfirmAutoship;

    @Expose
    public String LastName;

    @Expose
    public int UserID;

    @Expose
    public Address ShippingAddress;

    @Expose
    public String AutoshipRunDate;

    @Expose
    public String PhoneNumber;

    @Expose
    public String IPAddress;

    @Expose
    public String SessionId;

    @Expose
    public int PaymentMethodId;

    @Expose
    public String CSC;

    @Expose
    public boolean UseRewards;

    /**
     * Sends the nested payment method under the key PaymentMethod; it carries only a payment
     * method id, alongside the flat PaymentMethodId above.
     */
    @Expose
    @SerializedName("PaymentMethod")
    public PaymentMethodCheckout PaymentMethod;
}
