/*
 * Gson reply holding the autoship order list and a response status; the field names are the JSON
 * keys.
 */
package com.nordenia.networkbuilder.core.autoship.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;

import java.util.ArrayList;
import java.util.List;

/** Reply of NBGetAutoOrders: the member's autoship orders. */
public class NBGetAutoOrder {
    /**
     * Starts as an empty list, so it stays non-null when the reply has no AutoOrders key.
     */
    @Expose
    private List<AutoshipOrder> AutoOrders = new ArrayList<AutoshipOrder>();
    @Expose
    private ResponseStatus ResponseStatus;

    public List<AutoshipOrder> getAutoOrders() {
        return AutoOrders;
    }

    public ResponseStatus getResponseStatus() {
        return ResponseStatus;
    }
}
