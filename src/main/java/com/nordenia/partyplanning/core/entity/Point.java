/*
 * Wraps a single integer Amount exposed to Gson; it stays 0 when the JSON omits it.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;

public class Point {
    @Expose
    public int Amount;

}
