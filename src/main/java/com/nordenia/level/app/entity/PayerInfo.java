/*
 * Gson response describing a payer: status, warning, payer and member ids, and stored cards.
 */
package com.nordenia.level.app.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Warning;

import java.util.ArrayList;
import java.util.List;

public class PayerInfo{
    @Expose
    public ResponseStatus ResponseStatus;
    @Expose
    public Warning Warning;
    @Expose
    public String PayerId;
    @Expose
    public String MemberId;
    /**
     * Starts as an empty list, so it stays non-null when the response has no Cards key.
     */
    @Expose
    public List<Card> Cards = new ArrayList<>();
}
