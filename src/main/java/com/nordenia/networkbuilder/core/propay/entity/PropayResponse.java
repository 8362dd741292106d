package com.nordenia.networkbuilder.core.propay.entity;

import com.google.gson.annotations.Expose;

/** resultCode "00" means the card was stored; paymentMethodId is then its token. */
public class PropayResponse {
    @Expose
    public String resultCode;
    @Expose
    public String paymentMethodId;
}
