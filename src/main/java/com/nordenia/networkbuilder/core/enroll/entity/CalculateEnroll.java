/*
 * Pairs an enrollment's initial order with its autoship order, under those JSON keys.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;

public class CalculateEnroll {
    @Expose
    public InitialOrder InitialOrder;
    @Expose
    public AutoshipOrder AutoshipOrder;
}
