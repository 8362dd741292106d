/*
 * Pairs a consultant Consumer with a list of CustomData entries for Gson; the list starts empty,
 * so callers can add to it without a null check.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.CustomData;

import java.util.ArrayList;
import java.util.List;

public class ValidateEnrollee {

    @Expose public Consumer Consultant;
    @Expose public List<CustomData> CustomData = new ArrayList<>();
}
