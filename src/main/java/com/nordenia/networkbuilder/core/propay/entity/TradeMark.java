package com.nordenia.networkbuilder.core.propay.entity;

import com.google.gson.annotations.Expose;

/** A card brand of the "CardTrademarks" setting; the pickers show its description. */
public class TradeMark {
    @Expose
    public String id;
    @Expose
    public String description;
    @Expose
    public String gatewayId;

    @Override
    public String toString() {
        return description;
    }
}
