/*
 * Gson result of an order placement: a success flag, the new order's ID and the error or message
 * text.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class PlaceOrderResponse {


    @Expose
    public boolean Success;

    @Expose
    public String OrderID;

    @Expose
    public String ErrorReason;

    @Expose
    public String Message;
}
