/*
 * Holds one sampler choice from the inventory response; Price is kept as a String.
 */
package com.nordenia.partyplanning.core.samplerorder.entity;

import com.google.gson.annotations.Expose;

public class Sample {

    @Expose
    public String Description;

    @Expose
    public String InventoryId;

    @Expose
    public String Name;

    @Expose
    public String Price;
}
