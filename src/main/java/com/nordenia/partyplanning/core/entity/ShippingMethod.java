/*
 * Shipping method id with its description, which is also its string form.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

public class ShippingMethod {
    @Expose
    public String id;
    @Expose
    public String description;

    @Override
    public String toString() {
        return description;
    }
}
