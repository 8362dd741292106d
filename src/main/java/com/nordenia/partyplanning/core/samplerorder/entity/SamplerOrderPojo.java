/*
 * Wizard state for a sampler order. The party and the order are created up front, so they are
 * never null on a new instance. Both flags start true: the order is editable and the billing
 * address matches shipping.
 */
package com.nordenia.partyplanning.core.samplerorder.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.WizardPojo;
import com.nordenia.partyplanning.core.entity.Party;

public class SamplerOrderPojo extends WizardPojo {

    @Expose
    public Party party = new Party();

    @Expose
    public SamplerOrder samplerOrder = new SamplerOrder();

    @Expose
    public boolean editableOrder = true;

    @Expose
    public boolean sameBillingAddress = true;
}
