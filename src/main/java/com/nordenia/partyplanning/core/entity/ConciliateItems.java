/*
 * Groups order items, specials and rewards into three Gson-exposed lists. Each list starts empty
 * rather than null, so callers can add to it without checks.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Special;

import java.util.ArrayList;
import java.util.List;

public class ConciliateItems {
    @Expose
    public List<OrderItem> Items = new ArrayList<>();
    @Expose
    public List<Special> Specials = new ArrayList<>();
    @Expose
    public List<Reward> Rewards = new ArrayList<>();

}
