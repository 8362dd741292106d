/*
 * Holds one gift message as a single Gson-exposed string field.
 */
package com.nordenia.networkbuilder.core.myorder.entity;

import com.google.gson.annotations.Expose;

public class AdditionalData {
    @Expose
    public String GiftMessage;
}
