/*
 * Id and description pair whose toString returns the description, so any view that renders objects
 * through toString shows the description, or null if none is set.
 */
package com.nordenia.partyplanning.core.entity;

public class OrderTrackingCompany {
    public String id;
    public String description;

    @Override
    public String toString() {
        return description;
    }
}
